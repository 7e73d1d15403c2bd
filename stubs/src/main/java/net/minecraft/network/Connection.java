// Stand-in for the host (net.minecraft.network): the members the mods call; not the real library.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import java.util.concurrent.Executor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/**
 * One end of a connection, a netty handler. With a channel (an embedded one, say) packets are
 * written to it; joined to another end in this process (the client and its integrated server), what
 * one end sends is handled by the other end's listener on that end's thread; with neither (the
 * dedicated server's player) there is no client to read them.
 */
public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private Channel channel;
    private volatile Component disconnectedReason;
    private Connection peer;
    private PacketListener packetListener;
    private Executor thread;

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

    /** Joins two ends in this process: what one sends, the other handles. */
    public static void pair(Connection one, Connection other) {
        one.peer = other;
        other.peer = one;
    }

    /** The listener that handles what reaches this end, on the thread of the executor. */
    public void setListener(PacketListener listener, Executor thread) {
        this.packetListener = listener;
        this.thread = thread;
    }

    public PacketListener getPacketListener() {
        return packetListener;
    }

    /** Whether the other end is in this process. */
    public boolean isMemoryConnection() {
        return peer != null;
    }

    public void send(Packet<?> packet, ChannelFutureListener listener) {
        if (peer != null) {
            if (isConnected()) {
                peer.receive(packet);
            }
        } else if (channel != null) {
            if (listener == null) {
                channel.writeAndFlush(packet);
            } else {
                channel.writeAndFlush(packet).addListener(listener);
            }
        }
    }

    /** A packet from the other end: handled by this end's listener on its thread, unless the connection closed meanwhile. */
    @SuppressWarnings("unchecked")
    private void receive(Packet<?> packet) {
        thread.execute(() -> {
            if (isConnected()) {
                ((Packet<PacketListener>) packet).handle(packetListener);
            }
        });
    }

    public boolean isConnected() {
        return disconnectedReason == null && (channel == null || channel.isOpen());
    }

    /** Closes the connection; the other end in this process hears of it on its thread. */
    public void disconnect(Component reason) {
        if (disconnectedReason != null) {
            return;
        }
        this.disconnectedReason = reason;
        if (channel != null) {
            channel.close();
        }
        Connection other = peer;
        if (other != null && other.thread != null) {
            other.thread.execute(() -> {
                if (other.disconnectedReason == null) {
                    other.disconnectedReason = reason;
                    other.packetListener.onDisconnect(reason);
                }
            });
        }
    }
}
