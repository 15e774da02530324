package games.my.mrgs.authentication.mygames;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

/**
 * Методы класса позволяют работать c авторизацией и хабом My.games.
 */
public abstract class MRGSMyGames implements MRGSAuthentication {

    /**
     * Public identifier constant for this social network.
     */
    public static final String SOCIAL_ID = "mygames";

    /**
     * volatile is required for the double-checked locking in getInstance. Without it, another
     * thread could see a reference to a partly constructed instance.
     */
    private volatile static MRGSMyGames instance;

    /**
     * Never returns null. The first call creates the instance lazily, and every later call returns
     * that same object.
     */
    @NonNull
    public static MRGSMyGames getInstance() {
        // Copying the field into a local means the fast path does a single volatile read once the
        // instance exists.
        MRGSMyGames localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSMyGames.class) {
                // Checked again under the lock, because another thread may have created the
                // instance between the first check and acquiring the lock.
                localInstance = instance;
                if (localInstance == null) {
                    // The concrete implementation is always MyGamesWrapper. The lock ensures only
                    // one is created per class loader.
                    instance = localInstance = new MyGamesWrapper();
                }
            }
        }
        // Returns the local copy instead of reading the volatile field a second time.
        return localInstance;
    }

    /**
     * The openHub variants optionally take a hub page and, in the three-argument form, a network
     * identifier.
     */
    public abstract void openHub();
    public abstract void openHub(final MRGSMyGamesHubPage page);
    public abstract void openHub(final MRGSMyGamesHubPage page, final String network);

    /**
     * Задаёт основную соцсеть.
     *
     * @param networkId Идентификатор соцсети.
     */
    public abstract void setPrimaryNetwork(final String networkId);

    /**
     * Устанавливает коллбэк для отслеживания статуса подписки.
     *
     * @param listener Слушатель, которому будут отосланы статусы подписок.
     */
    public abstract void setOnSubscriptionListener(final OnSubscriptionListener listener);

    /**
     * Задаёт соцсети, которые нужно исключить.
     *
     * @param networks Список соцсетей для исключения.
     */
    public abstract void setExcludedNetworks(final List<String> networks);

    /**
     * Указывает скрывать или нет все упоминания бренда.
     *
     * @param hide флаг скрытия бренда
     */
    public abstract void setHideBrandOccurrences(final boolean hide);

    /**
     * Проверяет нужно ли игнорировать сохранённые сессии аутентификации.
     *
     * @return `true`, если сохранённые сессии нужно игнорировать,
     * или `false` в противном случае.
     */
    public abstract boolean shouldIgnoreCachedSession();

    /**
     * Указывает игнорировать сохранённые сессии аутентификации.
     *
     * @param ignore Новое значение для параметра.
     */
    public abstract void setIgnoreCachedSession(final boolean ignore);

    /**
     * Проверяет нужно ли скрывать все упоминания бренда.
     *
     * @return флаг скрытия бренда
     */
    public abstract boolean shouldHideBrandOccurrences();

    /**
     * Запускает флоу подписки на группы соцсети.
     *
     * @param activity Активити для создания диалогов поверх текущей.
     */
    @Deprecated
    public abstract void subscribe(@NonNull final Activity activity);


    /**
     * Запускает флоу подписки на группы соцсети.
     *
     * @param activity Активити для создания диалогов поверх текущей.
     * @param callback Коллбек, вызываемый после запроса статуса подписки.
     */
    @Deprecated
    public abstract void subscribe(@NonNull final Activity activity, final Consumer<MRGSError> callback);

    /**
     * Запускает флоу подписки на указанную соцсеть.
     *
     * @param activity Активити для создания диалогов поверх текущей.
     * @param socialId Идентификатор соцсети в которую нужно подписаться.
     */
    @Deprecated
    public abstract void subscribe(@NonNull final Activity activity, final String socialId);


    /**
     * Запускает флоу подписки на указанную соцсеть.
     *
     * @param activity Активити для создания диалогов поверх текущей.
     * @param socialId Идентификатор соцсети в которую нужно подписаться.
     * @param callback Коллбек, вызываемый после запроса статуса подписки.
     */
    @Deprecated
    public abstract void subscribe(@NonNull final Activity activity, final String socialId, final Consumer<MRGSError> callback);


    /**
     * Отправляет запрос на проверку статуса подписки пользователя.
     *
     * @param callback Коллбек, вызываемый после выполнения запроса.
     */
    @Deprecated
    public abstract void isSubscribed(@NonNull BiConsumer<Boolean, MRGSError> callback);

    /**
     * Слушатель статуса подписки пользователя
     */
    public interface OnSubscriptionListener {

        /**
         * Вызывается при подписке пользователя.
         *
         * @param credentials Данные аутентификации пользователя.
         */
        void onSubscribed(@NonNull final MRGSCredentials credentials);
    }
}
