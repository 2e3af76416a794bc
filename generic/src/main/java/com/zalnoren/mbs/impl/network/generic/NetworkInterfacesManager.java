/*
 * Keeps a name-keyed table of network adapters in step with the operating system's interfaces and
 * with adapter names reported by an external script, and reports adapter and connection changes to
 * a NetworkManagerSPI. The constructor fills the table from NetworkInterface enumeration and the
 * script, then tracks a Timer service. The first Timer obtained calls timer() each poll, which
 * runs checkAdapters under the table's lock. getNetworkAdapters takes the same lock, reconciles
 * external adapters with events and returns a snapshot array. quit closes the tracker, which leads
 * to removedService unregistering the listener.
 */
package com.zalnoren.mbs.impl.network.generic;

import com.zalnoren.mbs.services.network.NetworkAdapter;
import com.zalnoren.mbs.services.network.NetworkConnection;
import com.zalnoren.mbs.services.network.spi.NetworkManagerSPI;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class NetworkInterfacesManager implements TimerListener, ServiceTrackerCustomizer {

  /**
   * Event id used both to register and to unregister the timer listener; timer(int) ignores the
   * value it receives.
   */
  private static final int TIMER_EVENT = 0;
  private static final int ADAPTERS_INITIAL_SIZE = 7;
  /**
   * Framework or system property read through PropertyUtils; when it is absent, the constructor
   * falls back to 3000 ms.
   */
  private static final String POOLING_INTERVAL_SYSPROP = "mbs.network.generic.poolinterval";

  private final long poolingInterval;

  private final NetworkManagerSPI netManagerSPI;
  private final ServiceTracker timerTracker;
  private final BundleContext bc;
  /**
   * Maps interface name to GenericNetworkAdapter, and doubles as the monitor that serialises
   * polling with getNetworkAdapters.
   */
  private final Hashtable interfaceNameToAdapter;
  /**
   * Guards only the timer field, separately from the table lock used by polling.
   */
  private final Object timerLock = new Object();

  private Timer timer;

  public NetworkInterfacesManager(NetworkManagerSPI netManagerSPI, BundleContext bc) {
    this.netManagerSPI = netManagerSPI;
    this.bc = bc;

    poolingInterval = PropertyUtils.getLong(bc, POOLING_INTERVAL_SYSPROP, 3000L);

    interfaceNameToAdapter = new Hashtable(ADAPTERS_INITIAL_SIZE);
    // The table is filled before the tracker opens, so no timer callback can run during this
    // unsynchronised initial fill.
    initNetAdapters();

    // The Timer class object is cached in the static timerClass, and the tracker follows services
    // registered under its name, with this object as customizer.
    timerTracker = new ServiceTracker(bc, (timerClass == null ? (timerClass = loadClass("com.zalnoren.util.timer.Timer")) : timerClass).getName(), this);
    timerTracker.open();
  }

  private void initNetAdapters() {
    try {
      Enumeration netInterfaces = NetworkInterface.getNetworkInterfaces();

      while (netInterfaces.hasMoreElements()) {
        NetworkInterface currentNetInterface = (NetworkInterface) netInterfaces.nextElement();
        if (null == currentNetInterface) {
          continue;
        }

        addNetworkAdapter(new JavaNetInterface(currentNetInterface));
      }

      // Events are off here, so adapters found at construction are not announced to netManagerSPI
      // as additions.
      checkExternalAdapters(false);
    } catch (SocketException e) {
      GenericActivator.error("[GenericNetworkProvider][NIM][getAdapters] Error occured.", e);
    }
  }

  /**
   * Reconciles the table against the script's adapter names. A null result leaves the table
   * untouched, whereas an empty array drops every ExternalInterface adapter.
   */
  private void checkExternalAdapters(boolean fireEvents) {
    try {
      String[] adaptersArray = Scripts.execScript("NetworkAdapterProvider_getNetworkAdapters", (Object[]) null);
      if (adaptersArray == null) {
        return;
      }

      // Names are removed from this set as they are matched, so what is left after the loop are
      // newly reported adapters.
      Set extAdapters = new HashSet(Arrays.asList(adaptersArray));

      Enumeration netInterfacesEnum = NetworkInterface.getNetworkInterfaces();
      Set netInterfacesNames = new HashSet();
      while (netInterfacesEnum.hasMoreElements()) {
        NetworkInterface currentNetInterface = (NetworkInterface) netInterfacesEnum.nextElement();
        if (null == currentNetInterface) {
          continue;
        }

        netInterfacesNames.add(currentNetInterface.getName());
      }

      for (Iterator iter = interfaceNameToAdapter.entrySet().iterator(); iter.hasNext(); ) {
        Map.Entry entry = (Map.Entry) iter.next();
        String adapterName = (String) entry.getKey();
        GenericNetworkAdapter genericAdapter = (GenericNetworkAdapter) entry.getValue();

        // A name the script no longer reports drops only ExternalInterface adapters; OS-backed
        // ones stay. Example: table {eth0 Java, ppp0 External}, script {wwan0}: ppp0 is removed,
        // eth0 kept, and wwan0 is added below.
        if (!extAdapters.remove(adapterName)) {
          if (genericAdapter.getInterface() instanceof ExternalInterface) {
            iter.remove();

            if (fireEvents) {
              netManagerSPI.networkAdapterRemoved(genericAdapter);
            }

            if (GenericActivator.debug) {
              GenericActivator.debug("External Adapter Removed: " + genericAdapter);
            }
          }

          continue;
        }

        // Reported by the script but gone from the OS: its connections are reported destroyed and
        // the same adapter object is rebound to an ExternalInterface instead of being replaced.
        if ((genericAdapter.getInterface() instanceof JavaNetInterface)
          && (!netInterfacesNames.contains(adapterName))) {

          removeOldConnections(genericAdapter, fireEvents);
          genericAdapter.setInterface(new ExternalInterface(adapterName));
        }
      }

      // Leftover names had no adapter in the table, so each becomes a new ExternalInterface
      // adapter.
      for (Iterator iter = extAdapters.iterator(); iter.hasNext(); ) {
        GenericNetworkAdapter genericAdapter = addNetworkAdapter(new ExternalInterface((String)iter.next()));

        if (fireEvents) {
          netManagerSPI.networkAdapterAdded(genericAdapter);
        }

        if (GenericActivator.debug) {
          GenericActivator.debug("External Adapter Added: " + genericAdapter);
        }
      }
    } catch (SocketException e) {
      GenericActivator.error("[GenericNetworkProvider][NIM][checkAdaptersAddedOrChanged] Error occured.", e);
    }
  }

  NetworkAdapter[] getNetworkAdapters() {
    NetworkAdapter[] netAdapters;

    synchronized (interfaceNameToAdapter) {
      // Reconciling inside the lock keeps the snapshot consistent with any add or remove events
      // fired just before it.
      checkExternalAdapters(true);

      netAdapters = new NetworkAdapter[interfaceNameToAdapter.size()];

      int i = 0;
      for (Enumeration adapts = interfaceNameToAdapter.elements(); adapts.hasMoreElements();) {
        netAdapters[i++] = (NetworkAdapter) adapts.nextElement();
      }
    }

    return netAdapters;
  }

  void quit() {
    // Close the Timer Service Tracker
    timerTracker.close();
  }

  public void timer(int event) {
    synchronized (interfaceNameToAdapter) {
      checkAdapters();
    }
  }

  /**
   * Only the first Timer is kept; any later one is released and null is returned so the tracker
   * stops following it.
   */
  public Object addingService(ServiceReference reference) {
    Timer timer = (Timer) bc.getService(reference);
    if (null == timer) {
      return null;
    }

    synchronized (timerLock) {
      if (null != this.timer) {
        timer = null;
      } else {
        this.timer = timer;
      }
    }

    if (null == timer) {
      bc.ungetService(reference);
      return null;
    }

    if (GenericActivator.debug) {
      GenericActivator.debug("Starting the timer with pooling interval " + poolingInterval + "ms.");
    }

    // Registers this object for periodic callbacks, passing poolingInterval and the event id; the
    // same event id is needed in removeListener.
    timer.addNotifyListener(this, 5, 1, poolingInterval, TIMER_EVENT);

    return timer;
  }

  public void removedService(ServiceReference reference, Object service) {
    Timer timer;

    synchronized (timerLock) {
      timer = this.timer;
      this.timer = null;
    }

    // Nothing is held, e.g. when this reference was never the one kept, so there is nothing to
    // unregister or release.
    if (null == timer) {
      return;
    }

    if (GenericActivator.debug) {
      GenericActivator.debug("Stoping the timer.");
    }

    timer.removeListener(this, TIMER_EVENT);
    bc.ungetService(reference);
  }

  public void modifiedService(ServiceReference reference, Object service) {
    // No Op
  }

  /**
   * Checks the adapters added or changed. This method also checks for
   * removed netadapters.
   */
  private void checkAdapters() {
    // New OS interfaces become JavaNetInterface adapters and fire an add. Known names that were
    // external are rebound to the OS interface, after their old connections are reported
    // destroyed, and every matched adapter's connections are then synced with the interface
    // addresses.
    try {
      Enumeration netInterfacesEnum = NetworkInterface.getNetworkInterfaces();
      /** Contains the name of the interfaces which are currently 
       *  set on the system. */
      Set processedInterfaceNames = new HashSet();

      while (netInterfacesEnum.hasMoreElements()) {
        NetworkInterface currentNetInterface = (NetworkInterface) netInterfacesEnum.nextElement();
        if (null == currentNetInterface) {
          continue;
        }

        String currentNetInterfaceName = currentNetInterface.getName();
        processedInterfaceNames.add(currentNetInterfaceName);

        GenericNetworkAdapter currentAdapter = (GenericNetworkAdapter) interfaceNameToAdapter.get(currentNetInterfaceName);

        if (currentAdapter == null) {
          currentAdapter = addNetworkAdapter(new JavaNetInterface(currentNetInterface));
          netManagerSPI.networkAdapterAdded(currentAdapter);
          if (GenericActivator.debug) {
            GenericActivator.debug("Adapter Added: " + currentAdapter);
          }

        } else {
          if (!(currentAdapter.getInterface() instanceof JavaNetInterface)) {
            removeOldConnections(currentAdapter, true);
            currentAdapter.setInterface(new JavaNetInterface(currentNetInterface));
          }

          checkAdapterConnections(currentNetInterface, currentAdapter);
          continue;
        }
      }

      // check removed adapters
      for (Iterator interfaceNameKeys = interfaceNameToAdapter.keySet().iterator(); 
          interfaceNameKeys.hasNext();) {
        String currentNetInterfaceName = (String) interfaceNameKeys.next();
        // if we have an interface name saved, but we didn't receive it 
        // with the current set of interface names
        if (!processedInterfaceNames.contains(currentNetInterfaceName)) {
          GenericNetworkAdapter removedAdapter = 
              (GenericNetworkAdapter) interfaceNameToAdapter.get(currentNetInterfaceName);

          // Adapters not backed by the OS are left for checkExternalAdapters to remove; this pass
          // drops only JavaNetInterface adapters.
          if (!(removedAdapter.getInterface() instanceof JavaNetInterface)) {
            continue;
          }

          // Removing through the iterator keeps the iteration valid while the table shrinks.
          interfaceNameKeys.remove();
          netManagerSPI.networkAdapterRemoved(removedAdapter);
          if (GenericActivator.debug) {
            GenericActivator.debug("Adapter Removed: " + removedAdapter);
          }
        }
      }
    } catch (SocketException e) {
      GenericActivator.error("[GenericNetworkProvider][NIM][checkAdaptersAddedOrChanged] Error occured.", e);
    }
  }

  /**
   * Reports each connection in the adapter's list as destroyed when fireEvents is set; this method
   * makes no removal call on the list itself.
   */
  private void removeOldConnections(NetworkAdapter adapter, boolean fireEvents) {
    Vector connections = adapter.getConnections();
    int len = connections.size();
    for (int i = 0; i < len; i++) {
      NetworkConnection connection = (NetworkConnection) connections.get(i);
      if (fireEvents) {
        netManagerSPI.networkConnectionDestroyed(adapter, connection);
      }

      if (GenericActivator.debug) {
        GenericActivator.debug("Connection Destroyed: " + connection);
      }
    }
  }

  /**
   * Called from {@link #checkAdapters()}.
   */
  private void checkAdapterConnections(NetworkInterface netInterface,
                                       GenericNetworkAdapter netAdapter) {

    // Each address is matched to an existing connection by InetAddress.equals. Unmatched addresses
    // are appended as new connections, and connections no address matched are removed afterwards.
    Enumeration inetAddresses = netInterface.getInetAddresses();
    Vector connections = netAdapter.getMutableConnections();
    int connectionsSize = connections.size();
    // Sized to the connections present at the start, so connections appended during this call are
    // never considered for removal.
    boolean[] availableConnections = new boolean[connectionsSize];

    while (inetAddresses.hasMoreElements()) {
      InetAddress currentInetAddress = (InetAddress) inetAddresses
          .nextElement();

      int connectionIndex = -1;
      for (int i = 0; i < connectionsSize; i++) {
        GenericConnection currentConnection = (GenericConnection) 
            connections.get(i);

        if (currentInetAddress.equals(currentConnection.getInetAddress())) {
          connectionIndex = i;
          break;
        }
      }

      if (-1 == connectionIndex) { // if there is no such connection
        // create it
        NetworkConnection newNetConnection = new GenericConnection(currentInetAddress, netAdapter.getInterface());

        connections.add(newNetConnection);

        netAdapter.setNetworkInterface(netInterface);
        netManagerSPI.networkConnectionCreated(netAdapter, newNetConnection);
        if (GenericActivator.debug) {
          GenericActivator.debug("Connection Created: " + newNetConnection);
        }
      } else {
        availableConnections[connectionIndex] = true;
      }
    }

    // remove connections that have been deleted in the mean time
    int connectionIndex = 0;
    // connectionIndex tracks the position in the shrinking vector while i walks the original
    // flags. Example: [A,B,C] with flags [true,false,false]: i=1 removes index 1 (B) giving [A,C],
    // then i=2 removes index 1 again (C), leaving [A].
    for (int i = 0; i < availableConnections.length; i++, connectionIndex++) {
      if (!availableConnections[i]) {
        // remove the connection that has been deleted in the mean time
        NetworkConnection removedNetConnection = (NetworkConnection) connections.remove(connectionIndex);
        connectionIndex--;

        netAdapter.setNetworkInterface(netInterface);
        netManagerSPI.networkConnectionDestroyed(netAdapter, removedNetConnection);
        if (GenericActivator.debug) {
          GenericActivator.debug("Connection Destroyed: " + removedNetConnection);
        }
        continue;
      }
    }
  }

  /**
   * put replaces any adapter already stored under the same interface name without firing an event.
   */
  private GenericNetworkAdapter addNetworkAdapter(NetInterface iface) {
    GenericNetworkAdapter genericAdapter = NetworkAdapterFactory.newNetworkAdapter(iface);
    interfaceNameToAdapter.put(iface.getName(), genericAdapter);

    return genericAdapter;
  }

  static Class timerClass;

  /**
   * Turns a missing class into an unchecked NoClassDefFoundError, which propagates out of the
   * constructor.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
