package app.webrtc.stream;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The threads of screen sharing: executor (also streamExecutor, so the FrameBuffer's listeners
 * change on one thread) tiles frames, frameExecutor answers screen commands, receiveExecutor
 * handles data-channel messages.
 */
public class ExecutorPool {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final ExecutorService streamExecutor = executor;
    public static final ExecutorService frameExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService receiveExecutor = Executors.newSingleThreadExecutor();
}
