package games.my.mrgs.coppa.internal.ui.pages;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import games.my.mrgs.coppa.internal.ui.CoppaOptions;
import games.my.mrgs.internal.MRGServiceImpl;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The pages of the flow and the way back through them: the age check first, then the parent's
 * e-mail, then the check for the parent's consent; the restrict notice ends a declined mandatory
 * age check. The pages answer through mrgscoppa:// links (adult, child, email?address=, check,
 * resend, change, back); any other link opens in the browser.
 */
public final class PageNavigator {
    private static final String TAG = "MRGSCoppaNavigator";
    private static final String SCHEME = "mrgscoppa";

    private enum Page { BIRTHDAY, EMAIL, CHECK, RESTRICT }

    public interface Listener {
        void resendCode();

        void onAgreementResult(boolean accepted);

        void submitEmail(String email);

        void submitAgreements();

        void showWebPage(WebPage page);
    }

    private final CoppaOptions options;
    private final Listener listener;
    private final Deque<Page> pages = new ArrayDeque<>();
    private String email;

    public PageNavigator(CoppaOptions options, Listener listener) {
        this.options = options;
        this.listener = listener;
    }

    /** Starts the input: the age check. */
    public void showEmailInput() {
        pages.clear();
        show(Page.BIRTHDAY);
    }

    public void showCodeEntry(String email) {
        this.email = email;
        pages.remove(Page.CHECK);
        show(Page.CHECK);
    }

    public void showDeclineNotice() {
        show(Page.RESTRICT);
    }

    /** The age check and the consent check both lead to the parent's e-mail. */
    public void showNextPage() {
        show(Page.EMAIL);
    }

    public boolean canGoBack() {
        return pages.size() > 1;
    }

    public void goBack() {
        pages.pop();
        listener.showWebPage(page(pages.peek()));
    }

    public void openLink(String url) {
        Uri uri = Uri.parse(url);
        if (!SCHEME.equals(uri.getScheme())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                MRGServiceImpl.getAppContext().startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "Couldn't open " + url, e);
            }
            return;
        }
        switch (String.valueOf(uri.getHost())) {
            case "adult":
                listener.onAgreementResult(true);
                break;
            case "child":
                listener.onAgreementResult(false);
                break;
            case "email":
                listener.submitEmail(String.valueOf(uri.getQueryParameter("address")));
                break;
            case "check":
                listener.submitAgreements();
                break;
            case "resend":
                listener.resendCode();
                break;
            case "change":
                showNextPage();
                break;
            case "back":
                if (canGoBack()) {
                    goBack();
                }
                break;
            default:
                Log.w(TAG, "Unknown page link: " + url);
        }
    }

    private void show(Page page) {
        if (page != pages.peek()) {
            pages.push(page);
        }
        listener.showWebPage(page(page));
    }

    private WebPage page(Page page) {
        String file;
        switch (page) {
            case BIRTHDAY:
                file = orDefault(options.getBirthdayFile(), "coppa/mrgscoppa_birthday.html");
                break;
            case EMAIL:
                file = orDefault(options.getEmailFile(), "coppa/mrgscoppa_email.html");
                break;
            case CHECK:
                file = orDefault(options.getCheckFile(), "coppa/mrgscoppa_check.html");
                break;
            default:
                file = orDefault(options.getRestrictFile(), "coppa/mrgscoppa_restrict.html");
        }
        return new WebPage(file, options.getPageLocalization(), email);
    }

    private static String orDefault(String file, String defaultFile) {
        return file == null || file.isEmpty() ? defaultFile : file;
    }
}
