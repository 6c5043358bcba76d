import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Buffers the devices found during one inquiry and hands them to the controller when it ends. Both
 * fields are cleared afterwards, so an instance serves a single inquiry.
 */
public class DeviceDiscoverer implements DiscoveryListener {

	private ChatController controller;
	private Vector remoteDevices;	

	public DeviceDiscoverer(ChatController controller) {
		this.controller = controller;
		remoteDevices = new Vector();
	}

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {

		// Method not used
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		
		// Method not used
	}

	/**
	Called when a remote device is discovered.
	@param btDevice any remote device found
	@param cod the class of device for the remote device
	*/
	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		// The controller hears of nothing here. Devices are only collected until inquiryCompleted.
		remoteDevices.addElement(btDevice);
	}
	
	/**
	Called when the device discovery has completed.
	@param discType the type of completion
	*/
	public void inquiryCompleted(int discType) {
		String message = null;
		
		if (discType == DiscoveryListener.INQUIRY_COMPLETED) {
			message = "Inquiry completed";
			
		} else if (discType == DiscoveryListener.INQUIRY_TERMINATED) {
			message = "Inquiry terminated";
		
		} else if (discType == DiscoveryListener.INQUIRY_ERROR) {
			message = "Inquiry error";
		}
		
		// Make the remote device vector into a remote device array
		RemoteDevice[] discoveredDevices = new RemoteDevice[remoteDevices.size()];
		
		for (int i = 0; i < remoteDevices.size(); i++) {
			discoveredDevices[i] = (RemoteDevice)remoteDevices.elementAt(i);
		}
		
		// Tell the controller that the device inquiry has finished,
		// which devices were found and a status message
		// (null for an unknown completion type)
		controller.deviceInquiryFinished(discoveredDevices, message);
		
		// Cleanup
		remoteDevices = null;
		// Any callback arriving after this point would fail on the cleared fields.
		controller = null;
	}	
}
