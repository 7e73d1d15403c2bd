// Stand-in for the host (net.minecraft.network): the members the mods call; not the real library.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/**
 * One end of a connection, a netty handler. With a channel (an embedded one, say) packets are
 * written to it; without one (the stand-in server's local player) there is no client to read them,
 * and mod payloads go through the loader's payload registrar instead.
 */
public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private Channel channel;
    private Component disconnectedReason;

    public Connection(PacketFlow receiving) {
    }

    @Override
    public void channelActive(ChannelHandlerContext context) throws Exception {
        super.channelActive(context);
        this.channel = context.channel();
    }

    @Override
    public void handlerAdded(ChannelHandlerContext context) {
        this.channel = context.channel();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, Packet<?> packet) {
    }

    public Channel channel() {
        return channel;
    }

    public void setListenerForServerboundHandshake(PacketListener listener) {
    }

    public void send(Packet<?> packet) {
        send(packet, null);
    }

    public void send(Packet<?> packet, ChannelFutureListener listener) {
        if (channel != null) {
            if (listener == null) {
                channel.writeAndFlush(packet);
            } else {
                channel.writeAndFlush(packet).addListener(listener);
            }
        }
    }

    public boolean isConnected() {
        return disconnectedReason == null && (channel == null || channel.isOpen());
    }

    public void disconnect(Component reason) {
        this.disconnectedReason = reason;
        if (channel != null) {
            channel.close();
        }
    }

}
