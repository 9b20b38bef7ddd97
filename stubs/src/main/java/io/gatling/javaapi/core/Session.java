package io.gatling.javaapi.core;

/** Stand-in for the engine's Java session: wraps the immutable Scala session. */
public final class Session {

  private final io.gatling.core.session.Session wrapped;

  public Session(io.gatling.core.session.Session wrapped) {
    this.wrapped = wrapped;
  }

  /** Returns the attribute stored under key, or null. */
  @SuppressWarnings("unchecked")
  public <T> T get(String key) {
    return (T) wrapped.apply(key).getOrElse(() -> null);
  }

  /** Returns the attribute stored under key as a String, or null. */
  public String getString(String key) {
    Object value = get(key);
    return value == null ? null : value.toString();
  }

  /** Returns a new session with key set to value. */
  public Session set(String key, Object value) {
    return new Session(wrapped.set(key, value));
  }

  public boolean isFailed() {
    return wrapped.isFailed();
  }

  public io.gatling.core.session.Session asScala() {
    return wrapped;
  }

  @Override
  public String toString() {
    return wrapped.toString();
  }
}
