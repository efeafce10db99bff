/*
 * Stand-in for the tun device: Robolectric shadows of VpnService.Builder (it records the tun's
 * shape, and establish hands out a descriptor on a scratch file) and of ParcelFileDescriptor (detachFd gives a plain number that
 * adoptFd takes back), both listed in robolectric.properties. A detached descriptor counts as
 * open until it is adopted back; process death closes them all (closeAll).
 */
package host;

import android.app.PendingIntent;
import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

public final class TunDevice {
    private static final Map<Integer, ParcelFileDescriptor> detached = new ConcurrentHashMap<>();
    private static final AtomicInteger nextFd = new AtomicInteger(100);
    /** The configuration of each tun established and not yet reported. */
    public static final ConcurrentLinkedQueue<String> shapes = new ConcurrentLinkedQueue<>();

    private TunDevice() {}

    /** Whether a tun descriptor is held (detached and not closed). */
    public static boolean up() {
        return !detached.isEmpty();
    }

    public static void closeAll() {
        detached.clear();
    }

    @Implements(VpnService.Builder.class)
    public static class Builder {
        @RealObject private VpnService.Builder real;
        private final List<String> config = new ArrayList<>();

        private VpnService.Builder add(String item) {
            config.add(item);
            return real;
        }

        @Implementation protected VpnService.Builder setSession(String session) { return add("session=" + session); }
        @Implementation protected VpnService.Builder setMtu(int mtu) { return add("mtu=" + mtu); }
        @Implementation protected VpnService.Builder addAddress(String address, int prefix) { return add("address=" + address + "/" + prefix); }
        @Implementation protected VpnService.Builder addRoute(String address, int prefix) { return add("route=" + address + "/" + prefix); }
        @Implementation protected VpnService.Builder addDnsServer(String address) { return add("dns=" + address); }
        @Implementation protected VpnService.Builder setConfigureIntent(PendingIntent intent) { return real; }
        @Implementation protected VpnService.Builder setBlocking(boolean blocking) { return real; }
        @Implementation protected VpnService.Builder addDisallowedApplication(String pkg) { return add("disallowed=" + pkg); }
        @Implementation protected VpnService.Builder setUnderlyingNetworks(Network[] networks) { return real; }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            File f = File.createTempFile("tun", null);
            f.deleteOnExit();
            shapes.add(String.join(" ", config));
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class Descriptor extends ShadowParcelFileDescriptor {
        @RealObject private ParcelFileDescriptor real;

        @Implementation
        protected int detachFd() {
            int fd = nextFd.getAndIncrement();
            detached.put(fd, real);
            return fd;
        }

        @Implementation
        protected static ParcelFileDescriptor adoptFd(int fd) {
            ParcelFileDescriptor pfd = detached.remove(fd);
            if (pfd == null) throw new IllegalArgumentException("fd " + fd + " is not open");
            return pfd;
        }
    }
}
