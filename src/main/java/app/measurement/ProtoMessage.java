/*
 * Base for nano-protobuf style messages. Subclasses override writeTo, getSerializedSize and
 * mergeFrom, while the base caches the computed size and prints the message for toString.
 */
package app.measurement;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;

import util.MapUtils;

import java.io.IOException;

import java.lang.reflect.InvocationTargetException;

public abstract class ProtoMessage {
    /**
     * -1 means no size has been computed yet; updateCachedSize fills it in.
     */
    public volatile int cachedSize = -1;

    /**
     * The base writes nothing and getSerializedSize reports 0, so a subclass with fields must
     * override both together to keep size and output consistent.
     */
    public void writeTo(CodedOutputByteBufferNano codedOutputByteBufferNano) throws IOException {
    }

    public abstract ProtoMessage mergeFrom(CodedInputByteBufferNano codedInputByteBufferNano) throws IOException;

    public final int updateCachedSize() {
        int serializedSize = getSerializedSize();
        this.cachedSize = serializedSize;
        return serializedSize;
    }

    /**
     * Object.clone makes a shallow field copy and throws CloneNotSupportedException unless the
     * runtime class implements Cloneable.
     */
    public ProtoMessage copy() throws CloneNotSupportedException {
        return (ProtoMessage) super.clone();
    }

    public int getSerializedSize() {
        return 0;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            MapUtils.printMessage(null, this, new StringBuffer(), stringBuffer);
            return stringBuffer.toString();
        } catch (IllegalAccessException e) {
            // String.valueOf turns a null message into the text "null", so the bare prefix is
            // returned only for an empty message.
            String message = String.valueOf(e.getMessage());
            if (message.length() != 0) {
                return "Error printing proto: ".concat(message);
            }
            return new String("Error printing proto: ");
        } catch (InvocationTargetException e) {
            String message2 = String.valueOf(e.getMessage());
            if (message2.length() != 0) {
                return "Error printing proto: ".concat(message2);
            }
            return new String("Error printing proto: ");
        }
    }
}
