import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Hears from the discoverers when a device inquiry or a service search has finished. Keeps what
 * they hand on for the chat and shows their status message.
 */
public class ChatController {

	// Devices found by the last inquiry
	RemoteDevice[] devices;

	// Chat service record found by the last service search (null if none)
	ServiceRecord serviceRecord;

	// Status message of the last inquiry or search
	String status;

	/**
	Called by DeviceDiscoverer when the device inquiry has finished.
	@param devices the devices found
	@param message status message (null for an unknown completion type)
	*/
	public void deviceInquiryFinished(RemoteDevice[] devices, String message) {
		this.devices = devices;
		status = message;
		System.out.println(message);
	}

	/**
	Called by ServiceDiscoverer when the service search has finished.
	@param serviceRecord the matching service record, null if none matched
	@param message status message (null for an unknown response code)
	*/
	public void serviceSearchFinished(ServiceRecord serviceRecord, String message) {
		this.serviceRecord = serviceRecord;
		status = message;
		System.out.println(message);
	}
}
