/*
 * Converts objects to and from an encoded form of type T.
 */
package com.cloud.dc.serialzation;

import com.cloud.dc.exception.SerializationException;

public interface Serializer<T> {

    T serialize(Object obj) throws SerializationException;

    Object deserialize(T data) throws SerializationException;
}
