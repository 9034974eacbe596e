/*
 * HTTP/3 push-cancel frame of type 3 whose payload holds only the push ID as one variable-length
 * integer: encodePayload writes pushId into the payload and decodePayload reads it back.
 */
package WelneTo;

class CancelPushFrame extends FrameBase{
    /**
     * -1 until set or decoded.
     */
    private long pushId = -1;
    public CancelPushFrame(){
        super();
        type = 3L;
    }
    
    @Override
    protected void encodePayload(){
        VarIntCodec codec = new VarIntCodec();
        codec.writeVarInt(pushId);
        setPayload(codec.toByteArray());
    }
    
    @Override
    protected void decodePayload(){
        VarIntCodec codec = new VarIntCodec(payload);
        pushId = codec.readVarInt();
    }
    
    public long getPushId(){
        return pushId;
    }

    public void setPushId(long value){
        pushId = value;
    }

    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();
        // Reads payload.length, so the payload must have been encoded or decoded before toString
        // is called.
        builder.append("[Http3.CancelPush] Length(" 
            + payload.length + ")");
        builder.append(", PushId(" + pushId + ")");
        return builder.toString();
    }
}
