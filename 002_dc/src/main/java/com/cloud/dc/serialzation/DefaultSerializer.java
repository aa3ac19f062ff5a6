/*
 * Turns objects into byte arrays and back using Java object streams. A filter, fixed at
 * construction, is installed on each input stream when present; I/O and class lookup failures come
 * back as SerializationException.
 */
package com.cloud.dc.serialzation;

import com.cloud.dc.exception.SerializationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DefaultSerializer implements Serializer<byte[]> {

    private final ObjectInputFilter filter;

    /**
     * Leaves filter null, so deserialize installs no stream filter.
     */
    public DefaultSerializer() {
        this.filter = null;
    }

    /**
     * @param allowed an {@link ObjectInputFilter} pattern; deserialize refuses the classes it rejects
     */
    public DefaultSerializer(String allowed) {
        // A malformed pattern makes createFilter throw IllegalArgumentException here.
        this.filter = ObjectInputFilter.Config.createFilter(allowed);
    }

    @Override
    public byte[] serialize(Object obj) throws SerializationException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(obj);
        } catch (IOException ex) {
            throw new SerializationException(ex);
        }
        // Read only after the try closes oos, which flushes its buffered bytes into bos.
        return bos.toByteArray();
    }

    @Override
    public Object deserialize(byte[] data) throws SerializationException {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        try (ObjectInputStream ois = new ObjectInputStream(bis)) {
            if (filter != null) {
                // Must precede readObject; the constructor reads only the stream header.
                ois.setObjectInputFilter(filter);
            }
            return ois.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            throw new SerializationException(ex);
        }
    }
}
