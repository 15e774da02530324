package coppa.api;

public interface ApiCallback<T> {
    void onSuccess(T data);

    void onFailure(Exception error);
}
