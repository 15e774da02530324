package users;

public interface Provider {
    String get();
}
