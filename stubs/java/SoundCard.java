import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card (stubs/, on the tests' class path only): an audio output that plays
 * nothing. The build machines have no sound device, so MicroEmulator's MIDI player (Java Sound's
 * software synthesizer) could not open an audio line and no player could be made; with this
 * provider it opens this line, which takes the rendered samples at the pace a real card would and
 * drops them.
 */
public class SoundCard extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Silent sound card", "risk tests",
            "An audio output that drops what it is given", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) device(Mixer.class, new Output());
    }

    static Object device(Class type, InvocationHandler handler) {
        return Proxy.newProxyInstance(SoundCard.class.getClassLoader(), new Class[] { type }, handler);
    }

    /** The card and its one kind of line: whatever is not asked for below answers empty. */
    static final class Output implements InvocationHandler {
        AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        boolean open, running;
        long frames;

        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (name.equals("getMixerInfo")) return INFO;
            if (name.equals("isLineSupported")) {
                return SourceDataLine.class.isAssignableFrom(((Line.Info) args[0]).getLineClass());
            }
            if (name.equals("getLine")) return device(SourceDataLine.class, new Output());
            if (name.equals("getSourceLineInfo") || name.equals("getLineInfo")) {
                DataLine.Info line = new DataLine.Info(SourceDataLine.class, format);
                return name.equals("getLineInfo") ? line : new Line.Info[] { line };
            }
            if (name.equals("open")) {
                if (args != null && args.length > 0) format = (AudioFormat) args[0];
                open = true;
                return null;
            }
            if (name.equals("close")) open = running = false;
            if (name.equals("start")) running = true;
            if (name.equals("stop")) running = false;
            if (name.equals("isOpen")) return open;
            if (name.equals("isRunning") || name.equals("isActive")) return running;
            if (name.equals("getFormat")) return format;
            if (name.equals("getBufferSize") || name.equals("available")) return format.getFrameSize() * 4410;
            if (name.equals("getFramePosition")) return (int) frames;
            if (name.equals("getLongFramePosition")) return frames;
            if (name.equals("getMicrosecondPosition")) return (long) (frames * 1e6 / format.getFrameRate());
            if (name.equals("write")) {
                int length = ((Integer) args[2]).intValue();
                frames += length / format.getFrameSize();
                Thread.sleep((long) (1000L * length / format.getFrameSize() / format.getFrameRate()));
                return length;
            }
            if (name.equals("getControl")) throw new IllegalArgumentException("no controls");
            if (name.equals("equals")) return self == args[0];
            if (name.equals("hashCode")) return System.identityHashCode(self);
            if (name.equals("toString")) return INFO.getName();
            Class result = method.getReturnType();
            if (result.isArray()) return java.lang.reflect.Array.newInstance(result.getComponentType(), 0);
            if (result == boolean.class) return false;
            if (result == int.class) return -1;
            if (result == long.class) return 0L;
            if (result == float.class) return 0f;
            return null;
        }
    }
}
