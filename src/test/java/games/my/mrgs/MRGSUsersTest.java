package games.my.mrgs;

import backend.MrgsBackend;

import games.my.mrgs.internal.MrgsTestBase;
import games.my.mrgs.internal.UsersManager;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import storage.FileStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MRGSUsersTest extends MrgsTestBase {

    /** The userLogin action of this user sent since the mark. */
    private MrgsBackend.Received login(int mark, String userId) {
        for (MrgsBackend.Received r : since(mark, "userLogin")) {
            if (r.status != 0 && r.json().optJSONObject("POST").optJSONObject("user").optString("userId").equals(userId)) {
                return r;
            }
        }
        return null;
    }

    /** Job 2: the user is stored encrypted, sent as the actions say, and each change is published. */
    @Test
    public void userIdEmailDataAndCheaterMarkAreStoredAndSent() throws Exception {
        MRGSUsers users = MRGSUsers.getInstance();
        users.logoutCurrentUser();
        String userId = "player-" + System.nanoTime();
        int mark = backend.received.size();

        users.setEmail("ghost@tacticool.example"); // kept until a user logs in
        users.setUserId(userId);
        users.setNickname("Ghost");
        users.sendUserJsonData("{\"clan\":\"Wolves\",\"level\":12}");
        users.markUserAsCheater(100, 250, "speed hack");

        assertEquals(userId, users.getCurrentUserId());
        assertEquals(userId, users.getCurrentUser().getUserId());
        assertEquals("Ghost", users.getNickname());
        assertEquals(userId, ((UsersManager) users).getUserChanges().getReplayCache().get(0));

        File stored = new File(FileStorage.getDirectory() + "mrgsuser.properties");
        assertFalse(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.ISO_8859_1).contains(userId));
        assertEquals("the next start reads the user back", userId, new UsersManager().getCurrentUserId());

        await("the user's requests", () -> backend.emails.containsKey(userId)
                && backend.userData.containsKey(userId) && !since(mark, "userCheater").isEmpty()
                && login(mark, userId) != null);
        assertEquals(200, login(mark, userId).status);
        assertEquals("ghost@tacticool.example", backend.emails.get(userId));
        assertEquals("Wolves", backend.userData.get(userId).getString("clan"));
        JSONObject cheat = since(mark, "userCheater").get(0).json().getJSONObject("POST").getJSONObject("params");
        assertEquals(100, cheat.getInt("want"));
        assertEquals(250, cheat.getInt("have"));
        assertEquals("speed hack", cheat.getString("comment"));

        users.logoutCurrentUser();
        assertNull(users.getCurrentUserId());
        assertNull(users.getNickname());
        assertFalse(stored.exists());
        assertNull(((UsersManager) users).getUserChanges().getReplayCache().get(0));
    }

    /** Setting the same id again keeps the registration time and sends the login again. */
    @Test
    public void theSameUserLogsInAgainKeepingItsRegistration() throws Exception {
        MRGSUsers users = MRGSUsers.getInstance();
        String userId = "veteran-" + System.nanoTime();
        users.setUserId(userId);
        int registered = users.getCurrentUser().getRegisterTime();
        int mark = backend.received.size();
        Thread.sleep(1100);

        users.setUserId(userId);
        assertEquals(registered, users.getCurrentUser().getRegisterTime());
        assertTrue(users.getCurrentUser().getLoginTime() > registered);
        await("the second login", () -> login(mark, userId) != null);
        JSONObject user = login(mark, userId).json().getJSONObject("POST").getJSONObject("user");
        assertEquals(registered, user.getInt("registerTime"));

        users.setUserId("");
        assertEquals("an empty id is refused", userId, users.getCurrentUserId());
    }
}
