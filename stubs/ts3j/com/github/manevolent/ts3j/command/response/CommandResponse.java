// Stand-in for the ts3j library's CommandResponse: written from the app's callers (GtsTeamspeakClientSocket
// complete()) and the missing Ts3jSessionClient (get()). Blocks for the server's `error` reply; throws
// CommandException when its id is not 0. Before returning it lets the socket deliver every event that arrived
// before the reply (the barrier), so e.g. notifystartdownload has reached the listeners when get() returns.
package com.github.manevolent.ts3j.command.response;

import com.github.manevolent.ts3j.command.CommandException;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CommandResponse<T> {
    private final CompletableFuture<T> future;
    private final long timeoutMillis;
    private final Runnable barrier;

    public CommandResponse(CompletableFuture<T> future, long timeoutMillis, Runnable barrier) {
        this.future = future;
        this.timeoutMillis = timeoutMillis;
        this.barrier = barrier;
    }

    public T get() throws CommandException, IOException, InterruptedException, TimeoutException {
        try {
            T value = future.get(timeoutMillis, TimeUnit.MILLISECONDS);
            barrier.run();
            return value;
        } catch (ExecutionException e) {
            barrier.run();
            Throwable cause = e.getCause();
            if (cause instanceof CommandException) throw (CommandException) cause;
            if (cause instanceof IOException) throw (IOException) cause;
            throw new IOException(cause);
        }
    }

    public void complete() throws CommandException, IOException, InterruptedException, TimeoutException {
        get();
    }
}
