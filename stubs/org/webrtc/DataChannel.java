// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// a channel of messages between the two sides of a connection; it opens once they are connected,
// and a message sent on one side reaches the observer of the other.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    final String label;
    volatile State state = State.CONNECTING;
    Observer observer;
    DataChannel other;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public boolean send(Buffer buffer) {
        DataChannel other = this.other;
        if (state != State.OPEN || other == null)
            return false;
        ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining());
        copy.put(buffer.data.duplicate());
        copy.flip();
        Observer observer = other.observer;
        if (observer != null)
            observer.onMessage(new Buffer(copy, buffer.binary));
        return true;
    }

    void setState(State state) {
        this.state = state;
        Observer observer = this.observer;
        if (observer != null)
            observer.onStateChange();
    }

    public void close() {
        setState(State.CLOSED);
        if (other != null && other.state != State.CLOSED)
            other.close();
    }

    public void dispose() {
        close();
    }
}
