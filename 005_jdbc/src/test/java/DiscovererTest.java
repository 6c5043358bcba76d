/*
 * Starts BlueCove's in-process emulator for each test and adds emulated devices on their own
 * stacks. Each test drives the DiscoveryAgent with a DeviceDiscoverer or a ServiceDiscoverer that
 * reports to a ChatController subclass. That subclass opens a one-count latch on either callback.
 * The test waits up to 30 seconds for it, then reads the devices, record and status that
 * ChatController stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

/** Drives the listeners through BlueCove's in-process emulator, which stands in for the radio. */
public class DiscovererTest {

	private static final UUID CHAT = new UUID("102030405060708090A0B0C0D0E0F010", false);

	private final CountDownLatch finished = new CountDownLatch(1);

	/**
	 * Each override calls super first, so the fields are set before the latch opens and the test
	 * thread reads them.
	 */
	private final ChatController controller = new ChatController() {
		public void deviceInquiryFinished(RemoteDevice[] devices, String message) {
			super.deviceInquiryFinished(devices, message);
			finished.countDown();
		}

		public void serviceSearchFinished(ServiceRecord record, String message) {
			super.serviceSearchFinished(record, message);
			finished.countDown();
		}
	};

	@Before
	public void startEmulator() throws Exception {
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator();
	}

	@After
	public void stopEmulator() {
		EmulatorTestsHelper.stopInProcessServer();
	}

	/** Starts another emulated device, discoverable, offering an L2CAP chat service of each given name. */
	private RemoteDevice startDevice(final String... names) throws Exception {
		// The array carries the address out of the runnable that runs on the other emulated stack.
		final String[] address = new String[1];
		final CountDownLatch ready = new CountDownLatch(1);
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					LocalDevice device = LocalDevice.getLocalDevice();
					device.setDiscoverable(DiscoveryAgent.GIAC);
					for (String name : names) {
						Connector.open("btl2cap://localhost:" + CHAT + ";name=" + name);
					}
					address[0] = device.getBluetoothAddress();
				} catch (Exception e) {
					throw new RuntimeException(e);
				} finally {
					// Counting down in finally ends the wait at once even when setup fails, and a
					// failed setup leaves address[0] null.
					ready.countDown();
				}
			}
		});
		assertTrue(ready.await(10, TimeUnit.SECONDS));
		// The anonymous subclass is needed because RemoteDevice's constructor is protected.
		// RemoteDevice equality goes by Bluetooth address, so this object matches what the inquiry
		// finds.
		return new RemoteDevice(address[0]) {};
	}

	@Test
	public void inquiryReportsDevicesAndItsEnd() throws Exception {
		RemoteDevice first = startDevice();
		RemoteDevice second = startDevice();
		LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, new DeviceDiscoverer(controller));
		assertTrue(finished.await(30, TimeUnit.SECONDS));
		assertEquals("Inquiry completed", controller.status);
		// Comparing sets ignores the order in which the inquiry reported the devices.
		assertEquals(new HashSet<RemoteDevice>(Arrays.asList(first, second)),
				new HashSet<RemoteDevice>(Arrays.asList(controller.devices)));
	}

	@Test
	public void serviceSearchPassesOnTheMatchingRecord() throws Exception {
		RemoteDevice device = startDevice("other", "L2CAPchat");
		// Both services share the CHAT UUID, so only attribute 0x100, requested here, tells them
		// apart. The record passed on must carry L2CAPchat there.
		LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(new int[] {0x100}, new UUID[] {CHAT}, device,
				new ServiceDiscoverer(controller));
		assertTrue(finished.await(30, TimeUnit.SECONDS));
		assertEquals("Service search completed", controller.status);
		assertEquals("L2CAPchat", controller.serviceRecord.getAttributeValue(0x100).getValue());
	}
}
