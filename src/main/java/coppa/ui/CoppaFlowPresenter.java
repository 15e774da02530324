/*
 * Runs the COPPA email-consent flow: it picks the page to show, sends email authorization and
 * agreement submission requests, keeps the stored email-token list in step and reports the outcome
 * to the ResultReceiver. attachView starts from the newest stored token or from email input;
 * submitEmail and resendCode go through sendEmailRequest, which appends the new token to storage
 * before the caller's callback runs, and submitAgreements checks all stored tokens at once. Every
 * asynchronous callback checks the shared view field, which detachView nulls, so late responses
 * touch no UI, though late email responses still update storage. Closing after a back press or an
 * error is posted to the main thread.
 */
package coppa.ui;

import coppa.CoppaImpl;
import coppa.CoppaStorage;
import coppa.EmailToken;
import coppa.RequestCallback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.coppa.internal.ResultHandler;
import games.my.mrgs.coppa.internal.data.UiLocalization;
import games.my.mrgs.coppa.internal.ui.CoppaOptions;
import games.my.mrgs.coppa.internal.ui.pages.PageNavigator;
import games.my.mrgs.coppa.internal.ui.pages.WebPage;
import games.my.mrgs.gdpr.MRGSGDPR;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import responses.AgreementItem;
import responses.AgreementsResponse;
import responses.AuthorizeResponse;
import results.ResultReasons;
import storage.ListFinder;
import storage.StringUtils;

class CoppaFlowPresenter implements CoppaPresenter, PageNavigator.Listener {

    /**
     * 300 seconds between code sends.
     */
    private static final long RESEND_DELAY_SECONDS = TimeUnit.MINUTES.toSeconds(5);
    /**
     * Used only to defer closing the view to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CoppaView view;
    /**
     * Token of the email being verified; null until attachView finds a stored one or a send
     * succeeds, and reset when a submission leaves none pending.
     */
    private EmailToken currentPage = null;
    /**
     * Epoch seconds of the last successful send by this presenter; 0 means none, so the first
     * resend is never delayed, even for a token restored from storage.
     */
    private long lastCodeSentTime = 0;

    private final CoppaOptions options;
    private final PageNavigator pageNavigator;
    private final CoppaStorage storage;
    private final ResultReceiver callback;

    CoppaFlowPresenter(CoppaView view, CoppaOptions options, CoppaStorage storage, ResultReceiver callback) {
        this.view = view;
        this.options = options;
        this.storage = storage;
        this.callback = callback;
        pageNavigator = new PageNavigator(options, this);
    }

    @Override
    public void detachView() {
        // Only drops the reference; requests in flight keep running and check view when they
        // complete.
        view = null;
    }

    @Override
    public void attachView() {
        if (view != null) {
            view.showLoading(options.getUiLocalization().getLoadingText());
            // The token with the latest timestamp decides the first page: code entry for its
            // email, or email input when storage holds none.
            currentPage = findNewestPage();
            if (currentPage != null) {
                pageNavigator.showCodeEntry(currentPage.getEmail());
            } else {
                pageNavigator.showEmailInput();
            }
        }
    }

    @Override
    public void resendCode() {
        if (view != null && currentPage != null) {
            // Seconds until resending is allowed: a code sent at 1000 with now at 1100 gives 1000
            // + 300 - 1100 = 200, so the timer alert is shown instead of sending.
            long timeToUnlockResend = lastCodeSentTime + RESEND_DELAY_SECONDS - MRGSUtils.currentTimeSeconds();
            if (timeToUnlockResend > 0) {
                showResendTimer(timeToUnlockResend);
            } else {
                view.showLoading(options.getUiLocalization().getSendingText());
                RequestCallback<AuthorizeResponse> requestCallback = new RequestCallback<AuthorizeResponse>() {
                    @Override
                    public void onSuccess(AuthorizeResponse r) {
                        // The resend window restarts only when a send succeeds.
                        lastCodeSentTime = MRGSUtils.currentTimeSeconds();
                        if (view != null) {
                            view.hideLoading();
                        }
                    }

                    @Override
                    public void onFailure(MRGSError t) {
                        if (view != null) {
                            view.hideLoading();
                            showVerificationError();
                        }
                    }
                };
                // Resends to the same email; sendEmailRequest stores the new token as another
                // entry and makes it currentPage.
                sendEmailRequest(currentPage.getEmail(), requestCallback);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (pageNavigator.canGoBack()) {
            pageNavigator.goBack();
        } else {
            // At the first page, back cancels the whole flow: a cancel failure goes to the
            // receiver and the dialog closes on a later main-loop turn.
            ResultHandler.sendFailure(callback, ResultReasons.cancel());
            postCloseView();
        }
    }

    @Override
    public void onUrlSelected(String url) {
        pageNavigator.openLink(url);
    }

    @Override
    public void onAgreementResult(boolean accepted) {
        if (view == null) {
            return;
        }
        // A mandatory flow shows a decline notice on refusal, acceptance ends the flow as
        // over-age, and a refusal in an optional flow moves to the next page.
        if (options.isMandatory() && !accepted) {
            pageNavigator.showDeclineNotice();
        } else if (accepted) {
            closeOnUserOveraged();
        } else {
            pageNavigator.showNextPage();
        }
    }

    /**
     * Ends the flow for an adult: clears the stored emails, records adult acceptance, reports
     * USER_OVERAGED and closes the view directly rather than through the handler.
     */
    private void closeOnUserOveraged() {
        if (view != null) {
            storage.removeEmails();
            storage.markAdultAccepted();
            ResultHandler.sendResult(callback, MRGSCOPPAShowResult.Reason.USER_OVERAGED);
            view.closeView();
        }
    }

    @Override
    public void onLoadError(IOException exception) {
        Log.e("MRGSCoppaPresenter", "WebView has exception, so we close dialog", exception);
        // A page load error fails the whole flow with an error reason.
        ResultHandler.sendFailure(callback, ResultReasons.error());
        postCloseView();
    }

    private void postCloseView() {
        // Posting defers the close to a later main-thread turn, and view is checked again then in
        // case it was detached in the meantime.
        mainHandler.post(() -> {
            if (view != null) {
                view.closeView();
            }
        });
    }

    @Override
    public void submitEmail(String text) {
        // Blank input is ignored and gives no feedback.
        if (view != null && !StringUtils.isBlank(text)) {
            view.hideKeyboard();
            String email = text.trim();
            if (Pattern.compile("^\\S+@\\S+\\.\\S+").matcher(email).matches()) {
                view.showLoading(options.getUiLocalization().getSendingText());
                sendEmailRequest(email, new RequestCallback<AuthorizeResponse>() {
                    @Override
                    public void onSuccess(AuthorizeResponse r) {
                        // Runs after sendEmailRequest has stored the token; the code entry page
                        // uses the email returned in the response.
                        lastCodeSentTime = MRGSUtils.currentTimeSeconds();
                        if (view != null) {
                            view.hideLoading();
                            pageNavigator.showCodeEntry(r.getEmail());
                        }
                    }

                    @Override
                    public void onFailure(MRGSError t) {
                        if (view != null) {
                            view.hideLoading();
                            showVerificationError();
                        }
                    }
                });
            } else {
                showLimitError();
            }
        }
    }

    private void sendEmailRequest(String email, RequestCallback<AuthorizeResponse> requestCallback) {
        // Wraps the caller's callback so that storage and currentPage are updated on success
        // before it runs, even when the view is gone.
        RequestCallback<AuthorizeResponse> callback = new RequestCallback<AuthorizeResponse>() {

            @Override
            public void onSuccess(AuthorizeResponse response) {
                // Appends rather than replaces, so a resend leaves several tokens for one email,
                // and submitAgreements sends all of them.
                currentPage = EmailToken.create(response.getEmail(), response.getToken());
                List<EmailToken> newList = CoppaFlowPresenter.this.storage.loadEmails();
                newList.add(currentPage);
                CoppaFlowPresenter.this.storage.saveEmails(newList);
                requestCallback.onSuccess(response);
            }

            @Override
            public void onFailure(MRGSError t) {
                requestCallback.onFailure(t);
            }
        };
        ((CoppaImpl) MRGSCOPPA.getInstance()).authorizeAsync(email, options.getConfig().getCountry(), callback);
    }

    /**
     * Shown when a submission leaves no stored email pending.
     */
    private void showEmailError() {
        if (view != null) {
            String title = options.getUiLocalization().getEmailTitle();
            String text = options.getUiLocalization().getEmailMessage();
            view.showAlert(title, text);
        }
    }

    /**
     * Shown when the agreement submission request fails.
     */
    private void showSupportError() {
        if (view != null) {
            String title = options.getUiLocalization().getErrorTitle();
            String text = options.getUiLocalization().getSupportMessage();
            view.showAlert(title, text);
        }
    }

    /**
     * Shown when an email authorization request fails.
     */
    private void showVerificationError() {
        if (view != null) {
            String title = options.getUiLocalization().getErrorTitle();
            String text = options.getUiLocalization().getVerificationMessage();
            view.showAlert(title, text);
        }
    }

    /**
     * Shown when the entered email fails the format check.
     */
    private void showLimitError() {
        if (view != null) {
            String title = options.getUiLocalization().getErrorTitle();
            String text = options.getUiLocalization().getLimitMessage();
            view.showAlert(title, text);
        }
    }

    /**
     * Builds the wait message from whole minutes left, truncated: 200 s gives 3 with the plural
     * form, 90 s gives 1 with the singular form, and 45 s gives 0 with the zero form. The modulo
     * 60 matters only past an hour, which the 300-second delay never reaches.
     */
    private void showResendTimer(long timeToUnlockResend) {
        if (view != null) {
            UiLocalization localization = options.getUiLocalization();
            String title = localization.getErrorTitle();
            String timerText;
            long minutesLeft = (timeToUnlockResend / 60) % 60;
            String minutesPrefix = localization.getResendPrefix();
            if (minutesLeft > 1) {
                timerText = minutesPrefix + " " + minutesLeft + " " + localization.getMinutesMany();
            } else if (minutesLeft == 1) {
                timerText = minutesPrefix + " " + localization.getMinutesOne();
            } else {
                timerText = minutesPrefix + " " + localization.getMinutesZero();
            }
            view.showAlert(title, timerText);
        }
    }

    /**
     * Drops stored emails whose token matches a completed item; saves and returns the
     * rest.
     */
    private List<EmailToken> removeCompletedPages(List<AgreementItem> agreements) {
        // Each completed item removes at most one stored entry, the first with its token. Example:
        // stored A and B with only A completed saves and returns [B].
        List<EmailToken> toRemove = new ArrayList<>();
        List<EmailToken> allEmails = storage.loadEmails();
        for (AgreementItem item : agreements) {
            if (!item.isCompleted()) {
                continue;
            }
            for (EmailToken page : allEmails) {
                if (page.getToken().equals(item.getToken())) {
                    toRemove.add(page);
                    break;
                }
            }
        }
        allEmails.removeAll(toRemove);
        storage.saveEmails(allEmails);
        return allEmails;
    }

    /**
     * Clears the emails, marks the proceed flag, sets GDPR acceptance for the options' language
     * and reports AGREEMENT_ACCEPTED; the caller closes the view.
     */
    private void acceptAgreement(Context context) {
        storage.removeEmails();
        storage.markProceedEmail();
        MRGSGDPR.getInstance().setUserHasAcceptedAgreement(context, true, false, options.getLanguage());
        ResultHandler.sendResult(callback, MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED);
    }

    @Override
    public void submitAgreements() {
        if (view == null) {
            return;
        }
        view.showLoading(options.getUiLocalization().getSubmittingText());
        // Sends the tokens of all stored emails, not only the one in currentPage.
        List<String> tokens = ListFinder.map(storage.loadEmails(), i -> i.getToken());
        ((CoppaImpl) MRGSCOPPA.getInstance()).submitEmailsAsync(tokens, new RequestCallback<AgreementsResponse>() {
            @Override
            public void onSuccess(AgreementsResponse response) {
                if (view == null) {
                    return;
                }
                Context context = view.getContext();
                if (context == null) {
                    return;
                }
                List<AgreementItem> agreements = response.getAgreements();
                // A single accepted item is enough to finish the flow.
                if (hasAgreementAccepted(agreements)) {
                    acceptAgreement(context);
                    view.closeView();
                } else {
                    // Otherwise completed tokens are dropped; if none remain, the flow goes to the
                    // next page with the email alert, while remaining tokens keep the current page
                    // open.
                    List<EmailToken> pagesLeft = removeCompletedPages(agreements);
                    if (pagesLeft.isEmpty()) {
                        currentPage = null;
                        pageNavigator.showNextPage();
                        showEmailError();
                    }
                    view.hideLoading();
                }
            }

            @Override
            public void onFailure(MRGSError t) {
                if (view != null) {
                    view.hideLoading();
                    showSupportError();
                }
            }
        });
    }

    @Override
    public void showWebPage(WebPage page) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        if (context == null) {
            return;
        }
        try {
            // Loading is hidden before the page is built, so a failure below leaves no spinner
            // while the close is posted.
            view.hideLoading();
            String html = page.getHtml(context);
            view.loadHtml(html);
        } catch (Throwable error) {
            Log.e("MRGSCoppaPresenter", "Could not get a content page", error);
            ResultHandler.sendFailure(callback, ResultReasons.error());
            postCloseView();
        }
    }

    /**
     * The latest timestamp wins, ties keep the earlier entry, and an empty store gives null.
     */
    private EmailToken findNewestPage() {
        EmailToken newest = null;
        for (EmailToken page : storage.loadEmails()) {
            if (newest == null || page.getTimestamp() > newest.getTimestamp()) {
                newest = page;
            }
        }
        return newest;
    }

    /**
     * True if any item is accepted; an empty list gives false.
     */
    private boolean hasAgreementAccepted(List<AgreementItem> agreements) {
        for (AgreementItem item : agreements) {
            if (item.isAccepted()) {
                return true;
            }
        }
        return false;
    }
}
