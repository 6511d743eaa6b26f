package app.io;

import java.nio.charset.StandardCharsets;

/** Bytes held in a ring of segments; head is null when the buffer is empty. */
public final class Buffer {
    public Segment head;
    private long size;

    public byte getByte(long index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index=" + index + " size=" + size);
        }
        Segment s = head;
        while (index >= s.limit - s.pos) {
            index -= s.limit - s.pos;
            s = s.next;
        }
        return s.data[s.pos + (int) index];
    }

    public String readUtf8(long byteCount) {
        checkCount(byteCount);
        byte[] bytes = new byte[(int) byteCount];
        int offset = 0;
        while (offset < bytes.length) {
            int n = Math.min(bytes.length - offset, head.limit - head.pos);
            System.arraycopy(head.data, head.pos, bytes, offset, n);
            offset += n;
            consume(n);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public void skip(long byteCount) {
        checkCount(byteCount);
        while (byteCount > 0) {
            int n = (int) Math.min(byteCount, head.limit - head.pos);
            byteCount -= n;
            consume(n);
        }
    }

    /** Appends source[start..endIndex). */
    public void write(byte[] source, int start, int endIndex) {
        while (start < endIndex) {
            Segment tail = head == null ? null : head.prev;
            if (tail == null || tail.limit == Segment.SIZE) {
                Segment s = new Segment();
                if (head == null) {
                    head = s.next = s.prev = s;
                } else {
                    s.prev = tail;
                    s.next = head;
                    tail.next = head.prev = s;
                }
                tail = s;
            }
            int n = Math.min(endIndex - start, Segment.SIZE - tail.limit);
            System.arraycopy(source, start, tail.data, tail.limit, n);
            tail.limit += n;
            start += n;
            size += n;
        }
    }

    private void checkCount(long byteCount) {
        if (byteCount < 0 || byteCount > size) {
            throw new IndexOutOfBoundsException("byteCount=" + byteCount + " size=" + size);
        }
    }

    // Drops n bytes from the head segment, unlinking it once it is used up.
    private void consume(int n) {
        head.pos += n;
        size -= n;
        if (head.pos == head.limit) {
            Segment next = head.next;
            if (next == head) {
                head = null;
            } else {
                next.prev = head.prev;
                head.prev.next = next;
                head = next;
            }
        }
    }
}
