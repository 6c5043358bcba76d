import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Serves one service search. serviceSearchCompleted clears the controller, so the instance cannot
 * be reused afterwards.
 */
public class ServiceDiscoverer implements DiscoveryListener {

	private ChatController controller;
	private ServiceRecord serviceRecord;
	
	// Service name to look for
	private final static String SERVICE_NAME = "L2CAPchat";

	public ServiceDiscoverer(ChatController controller) {
		this.controller = controller;
	}

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {

		for (int i = 0; i < servRecord.length; i++) {
			// Assumes every record carries attribute 0x100 with a String value.
			String name = (String)servRecord[i].getAttributeValue(0x100).getValue();
			// If several records match, the last one wins. If none match, serviceRecord stays null
			// and is passed on as null.
			if (name.equals(SERVICE_NAME)) {
				// Store the record with the matching service name
					serviceRecord = servRecord[i];
			}
		}
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		
		String message = null;
		
		if (respCode == DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE ) {
			message = "Device not reachable";
			
		} else if (respCode == DiscoveryListener.SERVICE_SEARCH_NO_RECORDS ) {
			message = "Service not available";
		
		} else if (respCode == DiscoveryListener.SERVICE_SEARCH_COMPLETED) {
			message = "Service search completed";
		
		} else if (respCode == DiscoveryListener.SERVICE_SEARCH_TERMINATED ) {
			message = "Service search terminated";
		
		} else if (respCode == DiscoveryListener.SERVICE_SEARCH_ERROR ) {
			message = "Service search error";
		}
		
		// Tell the controller that the service search has finished,
		// passing the service record and a status message
		// (null for an unknown response code)
		controller.serviceSearchFinished(serviceRecord, message);
		
		// Cleanup
		controller = null;
		serviceRecord = null;
	}

	public void inquiryCompleted(int discType) {
		
		// Method not used
	}

	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		
		// Method not used
	}
}
