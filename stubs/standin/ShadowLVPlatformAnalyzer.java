/*
 * Stand-in for the native platform analyzer library (a Robolectric shadow): CPU features come from
 * the JVM's os.arch, the CPU and copy benchmarks measure the JVM for a few milliseconds, there is no
 * GPU to measure, and the codec name and colour format are read back from the platform benchmark's
 * result file.
 */
package standin;

import com.drataza.LVPlatformAnalyzer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LVPlatformAnalyzer.class)
public class ShadowLVPlatformAnalyzer {

	private static final long BENCHMARK_NANOS = 20000000L;

	@Implementation
	protected static boolean isNeonCpu() {
		String arch = System.getProperty("os.arch");
		return arch.startsWith("aarch64") || arch.startsWith("arm");
	}

	@Implementation
	protected static String getLibraryArch() {
		return System.getProperty("os.arch");
	}

	@Implementation
	protected static int doGPUBenchmark() {
		return 0;
	}

	/** Integer operations done in the benchmark time, in thousands. */
	@Implementation
	protected static int doCPUBenchmark() {
		long end = System.nanoTime() + BENCHMARK_NANOS;
		long operations = 0;
		int value = 1;
		while (System.nanoTime() < end) {
			for (int i = 0; i < 10000; i++) {
				value = value * 31 + i;
			}
			operations += 10000;
		}
		return (int) (operations / 1000) + (value == 0 ? 1 : 0);
	}

	/** Megabytes copied in the benchmark time. */
	@Implementation
	protected static int doCopyBenchmark() {
		byte[] source = new byte[1 << 20];
		byte[] target = new byte[1 << 20];
		long end = System.nanoTime() + BENCHMARK_NANOS;
		int copied = 0;
		while (System.nanoTime() < end) {
			System.arraycopy(source, 0, target, 0, source.length);
			copied++;
		}
		return copied;
	}

	private static String benchmarkValue(String resultPathName, String key) {
		try {
			for (String line : Files.readAllLines(Paths.get(resultPathName), StandardCharsets.UTF_8)) {
				if (line.startsWith(key + "=")) {
					return line.substring(key.length() + 1);
				}
			}
		} catch (IOException e) {
			// no benchmark result
		}
		return null;
	}

	@Implementation
	protected static String getCodecNameFromNative(String resultPathName) {
		return benchmarkValue(resultPathName, "codecName");
	}

	@Implementation
	protected static int getCodecColorFormatFromNative(String resultPathName) {
		String value = benchmarkValue(resultPathName, "colorFormat");
		return value != null ? Integer.parseInt(value) : -1;
	}
}
