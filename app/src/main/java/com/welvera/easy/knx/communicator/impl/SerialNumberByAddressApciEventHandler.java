package com.welvera.easy.knx.communicator.impl;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.SerialNumber;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Collects the serial numbers carried by FrameEvents from one individual address, between
 * register() and unregister().
 */
public class SerialNumberByAddressApciEventHandler extends AbstractAsyncEventHandler {

	/**
	 * A set, so repeated responses collapse as far as SerialNumber equality allows.
	 */
	private Collection<SerialNumber> serialNumbers = new HashSet<SerialNumber>();
	private ServiceRegistration eventsServiceRegistration = null;
	private final IndividualAddress individualAddress;
	private final BundleContext bc;

	/**
	 * SerialNumberByAddressApciEventHandler constructor
	 * @param bc BundleContext where is registered the implementation of the EventHandler.
	 * @param individualAddress IndividualAddress of the device whose frames are listened to.
	 */
	public SerialNumberByAddressApciEventHandler(BundleContext bc, IndividualAddress individualAddress) {
		this.individualAddress = individualAddress;
		this.bc = bc;
	}

	/**
	 * Returns the serial numbers collection.
	 * @return serialNumber collection. Can be empty.
	 */
	public Collection<SerialNumber> getSerialNumbers() {
		// Returns the live set, not a copy; it keeps growing while the handler is registered.
		return this.serialNumbers;
	}

	/**
	 * Register the implementation to listen to the ApciSerialNumberResponse events.
	 */
	public void register() {
		this.eventsServiceRegistration = this.bc.registerService(EventHandler.class.getName(), this, getEventFilters());
	}

	/**
	 * Unregister the implementation to listen to the ApciSerialNumberResponse events.
	 */
	public void unregister() {
		//Unregister when that is possible
		if(this.eventsServiceRegistration != null) {
			this.eventsServiceRegistration.unregister();
		}
	}


	/**
	 * Get the properties used to filter the SerialNumber event.
	 * @return the properties for event filtering.
	 */
	private Dictionary<String, Object> getEventFilters() {
		String[] topicsForApciEventHandler = { "com/zalnoren/mbs/services/knx/layerData/FrameEvent" };
		Dictionary<String, Object> propertiesForEvents = new Hashtable<String, Object>(1);
        propertiesForEvents.put("event.topics", topicsForApciEventHandler);
        StringBuilder filter= new StringBuilder();
		// Builds "(&(source=<address>)(apci=982))", so only events whose source and apci
		// properties both match are delivered.
		String eventFilter = filter.append("(&(").append("source").append("=").append(this.individualAddress.getAddress()).append(")")
				.append("(")
				.append("apci").append("=").append(982).append(")")
				.append(")")
				.toString();
        propertiesForEvents.put("event.filter", eventFilter);
        return propertiesForEvents;
	}

	@Override
	public void doHandleEvent(Event event) {
		if (event != null) {
			// Get the frame from the event.
			L_Data_cEMI frame = (L_Data_cEMI) event.getProperty("frame");
			//Getting the serial number from the frame.
			if (frame != null) {
				// Takes the six bytes at indexes 4 to 9; data shorter than 10 bytes is padded with
				// zeros or throws if shorter than 4.
				this.serialNumbers.add(new SerialNumber(Arrays.copyOfRange(frame.getDataLong(), 4, 10)));
			}
		}
	}

}
