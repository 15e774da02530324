/*
 * Keeps the current user's record (user id, login and register times) as an MRGSMap, cached in
 * memory and stored encrypted in a file under the FileStorage directory, loaded lazily on first
 * read. setUserId applies the id, publishes it through UserChangeFlow, saves the file and, only if
 * saving succeeded, sends the login request, marks the user authorized and flushes any email set
 * before login. logoutCurrentUser clears the memory copy and the file and publishes null. Server
 * calls are built as a map with a GET action and a POST payload and handed to MRGSTransferManager;
 * emails go through UploadQueue instead.
 */
package games.my.mrgs.internal;

import app.brarotor.IntegrationChecker;

import server.AppInfo;

import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGSUser;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.Request;
import games.my.mrgs.utils.optional.Consumer;

import java.io.File;
import java.util.UUID;

import kotlinx.coroutines.flow.SharedFlow;

import storage.FileStorage;
import storage.StringUtils;

import users.FindResult;

import org.json.JSONException;
import org.json.JSONObject;

public final class UsersManager extends MRGSUsers {
    private String nickname;
    /**
     * Empty means either not loaded yet or no user; getUsersInfo treats both the same and re-reads
     * the file, so after logout the next read finds the deleted file and stays empty.
     */
    private FindResult usersInfo = FindResult.empty();
    /**
     * Holds an email given before any user id exists; setUserId sends it after a successful save
     * and then clears it.
     */
    private String pendingEmail = null;
    private final UserChangeFlow userChanges = new UserChangeFlow();

    private MRGSMap createUserMap(String userId) {
        MRGSLog.function();
        MRGSMap userMap = new MRGSMap();
        userMap.addObject("userId", userId);
        // Both times start equal; applyUserId later refreshes only loginTime when the same id is
        // applied again.
        userMap.addObject("loginTime", MRGSUtils.currentTime());
        userMap.addObject("registerTime", MRGSUtils.currentTime());

        return userMap;
    }

    // Lazily loads the stored user info on first access
    private FindResult getUsersInfo() {
        // Checked once without the lock and again under it, so two threads can't both load the
        // file; if loading yields nothing, each later call tries again.
        if (!usersInfo.isPresent()) {
            synchronized (this) {
                if (!usersInfo.isPresent()) {
                    usersInfo = loadUsersInfo();
                }
            }
        }

        return usersInfo;
    }

    private boolean deleteUsersInfoFile() {
        File file = new File(getUsersInfoPath());
        return file.delete();
    }

    private void sendEmail(final String email) {
        if (StringUtils.isEmpty(email)) {
            return;
        }

        MRGSLog.vp("Sending user email");
        // The payload is built inside the callback, so the user id is read when the device id
        // arrives, not when sendEmail was called.
        MRGSDevice.getInstance().getOpenUDID(deviceId -> {
            try {
                JSONObject data = new JSONObject();
                data.put("email", email);

                data.put("userId", getCurrentUserId());
                data.put("deviceId", deviceId);

                // Expects the MRGService instance to be an MRGServiceImpl; only JSONException is
                // caught below.
                String url = ((MRGServiceImpl) MRGService.getInstance()).getHostConfig()
                        .getApiUrl(AppInfo.getInstance().getAppId(), "email/add/");
                Request request = new Request.Builder()
                        .url(url)
                        .post(Request.RequestBody.create(
                                MediaType.APPLICATION_JSON,
                                data.toString()
                        ))
                        .build();

                // Queued for upload rather than sent at once.
                UploadQueue.appendToBuffer(request);
            } catch (JSONException e) {
                MRGSLog.d("MRGSUsers can't send email: " + e.getMessage());
            }
        });
    }

    public SharedFlow<String> getUserChanges() {
        return userChanges.getChanges();
    }

    @Override
    public String generateUserIdentifier() {
        return MRGSUtils.hashString(UUID.randomUUID().toString());
    }

    @Override
    public MRGSUser getCurrentUser() {
        // orElse(null) lets a missing record be reported as a null user.
        MRGSMap userMap = (MRGSMap) getUsersInfo().orElse(null);
        if (userMap == null) {
            MRGSLog.d("MRGSUsers#getCurrentUser user is null");
            return null;
        }

        return UserMapper.fromMap(userMap);
    }

    @Override
    public String getCurrentUserId() {
        // The supplier runs only when there is no id, so the log line marks exactly that case.
        return (String) getCurrentUserIdOptional().orElseGet(() -> {
            MRGSLog.d("MRGSUsers#getCurrentUserId user is null");
            return null;
        });
    }

    @Override
    public FindResult getCurrentUserIdOptional() {
        return getUsersInfo().map(
                u -> (String) ((MRGSMap) u).get("userId")
        );
    }

    @Override
    public String getNickname() {
        return nickname;
    }

    String getUsersInfoPath() {
        return FileStorage.getDirectory() + "mrgsuser.properties";
    }

    FindResult loadUsersInfo() {
        try {
            // A missing file (null bytes) or failed decryption (null) both end in an empty result;
            // any exception is logged and also gives empty.
            byte[] infoBytes = FileStorage.readBytes(getUsersInfoPath());
            if (infoBytes != null) {
                // The key must match the one used in saveUsersInfo, or files written earlier can
                // no longer be read.
                byte[] decryptedBytes = MRGSUtils.decrypt(infoBytes, EncodedStrings.decodeString(EncodedStrings.encodedString5).getBytes());
                if (decryptedBytes != null) {
                    MRGSMap dataMap = (MRGSMap) MRGSArchive.fromData(decryptedBytes).readObject();
                    return FindResult.ofNullable(dataMap);
                }
            }
        } catch (Exception e) {
            MRGSLog.error("MRGSUsers loadUsersInfo error decoding userinfo", e);
        }

        return FindResult.empty();
    }

    /**
     * Shares the monitor with setUserId and logoutCurrentUser, so a save can't interleave with a
     * logout's delete.
     */
    synchronized boolean saveUsersInfo(FindResult usersInfo) {
        if (!usersInfo.isPresent()) {
            MRGSLog.error("can`t save, usersInfo is null");
            return false;
        }

        try {
            byte[] encryptedBytes = MRGSUtils.encrypt(
                MRGSArchive.fromObject((MRGSMap) usersInfo.get()).toData(),
                EncodedStrings.decodeString(EncodedStrings.encodedString5).getBytes()
            );

            // This result decides whether setUserId goes on to send the login request.
            return FileStorage.writeBytes(encryptedBytes, getUsersInfoPath());
        } catch (Exception e) {
            MRGSLog.error("can`t save, usersInfo is null " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void logoutCurrentUser() {

        synchronized (this) {
            nickname = null;
            usersInfo = FindResult.empty();
            // The delete result is ignored; if the file survives, the next getUsersInfo reloads
            // the old user from it.
            deleteUsersInfoFile();

            userChanges.notifyUserChanged(null);
        }
    }

    @Override
    public void markUserAsCheater(int want, int have) {
        markUserAsCheater(want, have, null);
    }

    private void sendLoginRequest(MRGSMap userMap) {
        MRGSLog.function();

        MRGSMap param = new MRGSMap();
        // GET names the server action and POST carries the payload; the other senders in this
        // class build the same two-key shape.
        param.addObject("GET", new MRGSMap("action", "userLogin"));

        MRGSMap post = new MRGSMap();
        post.addObject("user", userMap);
        param.addObject("POST", post);

        MRGSTransferManager.send(param);

        // Server data is reloaded after each login send.
        MRGSServerData.getInstance().loadData();
    }

    boolean applyUserId(String userId) {
        MRGSLog.d("MRGSUsers.setUserId: " + userId);
        if (StringUtils.isEmpty(userId)) {
            MRGSLog.error("userId must not be null or empty");
            return false;
        }

        // A missing user gives "", which never equals the non-empty id checked above. Example:
        // stored "a", apply "a" refreshes loginTime only; apply "b" builds a new record with fresh
        // login and register times.
        String previousUserId = (String) getCurrentUserIdOptional().orElse("");
        if (previousUserId.equals(userId)) {
            usersInfo.ifPresent((Consumer<MRGSMap>) map -> map.setObject("loginTime", MRGSUtils.currentTime()));
        } else {
            usersInfo = FindResult.of(createUserMap(userId));
        }

        // Subscribers are notified before saving, so they see the new id even if the save fails.
        userChanges.notifyUserChanged(userId);

        return saveUsersInfo(usersInfo);
    }

    @Override
    public void sendUserJsonData(String jsonData) {
        if (!StringUtils.isEmpty(jsonData)) {
            MRGSMap param = new MRGSMap();
            MRGSMap post = new MRGSMap();
            post.addObject("userId", getCurrentUserIdOptional().orElse(""));
            post.addObject("jsonDada", jsonData);
            param.put("GET", new MRGSMap("action", "userJsonData"));
            param.put("POST", post);
            MRGSTransferManager.send(param);
        }
    }

    @Override
    public void setEmail(String email) {
        if (StringUtils.isEmpty(email)) {
            return;
        }

        // Without a current user the email is stashed; a later call overwrites it, so only the
        // last email set before login is sent.
        if (StringUtils.isNotEmpty(getCurrentUserId())) {
            sendEmail(email);
        } else {
            MRGSLog.vp("User email saved to send after login");
            pendingEmail = email;
        }
    }

    @Override
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public void setUserId(String userId) {
        synchronized (this) {
            boolean wasSaved = applyUserId(userId);
            if (wasSaved) {
                // usersInfo is present here because applyUserId has just set or refreshed it.
                sendLoginRequest((MRGSMap) usersInfo.get());
                IntegrationChecker.getInstance().markUserAuthorized();
                // A null pendingEmail is a no-op, since sendEmail returns early on empty input.
                sendEmail(pendingEmail);
                pendingEmail = null;
            } else {
                MRGSLog.d("MRGSUsers#setUserId returned false");
            }
        }
    }

    @Override
    public void markUserAsCheater(int want, int have, String comment) {
        MRGSMap param = new MRGSMap();
        MRGSMap params = new MRGSMap();
        params.addObject("want", want);
        params.addObject("have", have);
        // The two-argument overload passes null, so its requests carry no comment key.
        if (comment != null) {
            params.addObject("comment", comment);
        }
        param.put("GET", new MRGSMap("action", "userCheater"));
        param.put("POST", new MRGSMap("params", params));
        MRGSTransferManager.send(param);
    }
}
