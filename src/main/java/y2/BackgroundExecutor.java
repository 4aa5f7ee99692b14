package y2;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** One background thread for work a receiver hands off (network calls). */
public final class BackgroundExecutor {
    public static final Executor executor = Executors.newSingleThreadExecutor();

    private BackgroundExecutor() {}
}
