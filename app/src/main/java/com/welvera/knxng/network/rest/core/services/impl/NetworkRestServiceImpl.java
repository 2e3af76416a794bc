/*
 * Serves a JSON REST resource that reads and updates network interface settings, registered as an
 * OSGi declarative-services component. The front switch state from the inputs/outputs manager
 * picks the data source: when ONLINE, reads come from the live adapters of the network manager;
 * otherwise they come from the stored offline interfaces. Updates normalise each DTO, push its
 * properties to the matching live adapter's connections when ONLINE, write it to offline storage
 * in every state, and then post an event. Both public methods use the injected services without
 * null checks, so all four must be bound before a request arrives.
 */
package com.welvera.knxng.network.rest.core.services.impl;

import com.welvera.knxng.network.rest.core.dto.NetworkInterfaceDTO;
import com.welvera.knxng.network.rest.core.exception.NetworkRestApiException;
import com.welvera.knxng.network.rest.core.services.NetworkRestService;
import com.welvera.osgi.fw.services.inputsoutputs.FrontSwitchState;
import com.welvera.osgi.fw.services.inputsoutputs.InputsOutputsManager;
import com.welvera.osgi.fw.services.network.NetworkInterface;
import com.welvera.osgi.fw.services.network.NetworkInterfaceManager;
import com.welvera.osgi.fw.services.network.exception.NetworkInterfaceException;
import com.zalnoren.mbs.services.network.NetworkAdapter;
import com.zalnoren.mbs.services.network.NetworkConnection;
import com.zalnoren.mbs.services.network.NetworkManager;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Path(value = "/v1/network/interfaces/")
@Component
@Service
@Property(name = "Publish", value = "true")
public class NetworkRestServiceImpl implements NetworkRestService {

    /**
     * Event topic that carries the converted properties of each updated interface; it is sent with
     * postEvent, so delivery to handlers is asynchronous.
     */
    public static final String UPDATE_NETWORK_TOPIC = "com/welvera/network/interfaces/updated";

    @Reference
    private NetworkManager networkManager;

    @Reference
    private InputsOutputsManager ioManager;

    @Reference
    private NetworkInterfaceManager networkInterfaceManager;

    @Reference
    private EventAdmin eventAdmin;

    public NetworkRestServiceImpl() {
    }

    /**
     * Sets only the network manager; the other three references stay null until bound, so either
     * public method would hit a NullPointerException when it reads the front switch state.
     */
    public NetworkRestServiceImpl(NetworkManager networkManager) {
        this.networkManager = networkManager;
    }

    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<NetworkInterfaceDTO> getNetworkInterfaces() throws NetworkRestApiException {
        List<NetworkInterfaceDTO> networkInterfaces = new ArrayList<NetworkInterfaceDTO>();
        // ONLINE lists live adapters; any other state lists every stored offline interface, with
        // no filtering.
        if (ioManager.getFrontSwitchState().equals(FrontSwitchState.ONLINE)) {
            NetworkAdapter[] networkAdapters = networkManager.getNetworkAdapters();
            for (NetworkAdapter adapter : networkAdapters) {
                // Only usable adapters are reported; for example, an enabled adapter with no link,
                // or the loopback adapter, is left out.
                if (adapter.isEnabled() && !adapter.isLoopback() && adapter.isLinked()) {
                    NetworkInterfaceDTO networkInterfaceDTO = NetworkInformationConverter
                            .convertNetworkAdapterToNetworkInterfaceDTO(adapter);
                    networkInterfaces.add(networkInterfaceDTO);
                }
            }
        } else {
            try {
                List<NetworkInterface> offlineNetworkInterfaces = networkInterfaceManager.readOfflineInterfaces();
                for (NetworkInterface offlineNetworkInterface : offlineNetworkInterfaces) {
                    NetworkInterfaceDTO networkInterfaceDTO = NetworkInformationConverter
                            .convertNetworkInterfaceToNetworkInterfaceDTO(offlineNetworkInterface);
                    networkInterfaces.add(networkInterfaceDTO);
                }
            } catch (NetworkInterfaceException e) {
                // The checked storage exception is wrapped, so a read failure fails the whole
                // request rather than returning a partial list.
                throw new NetworkRestApiException(e);
            }

        }
        return networkInterfaces;
    }

    @Override
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateNetworkInterfaces(List<NetworkInterfaceDTO> networkInterfaceDTOs) throws NetworkRestApiException {
        // Adapters are fetched once before the loop; if two share a name, the later one replaces
        // the earlier in the map.
        NetworkAdapter[] networkAdapters = networkManager.getNetworkAdapters();
        // Index adapters by name for lookup
        Map<String, NetworkAdapter> networkAdapterMap = new HashMap<String, NetworkAdapter>();
        for (NetworkAdapter adapter : networkAdapters) {
            networkAdapterMap.put(adapter.getName(), adapter);
        }
        for (NetworkInterfaceDTO networkInterfaceDTO : networkInterfaceDTOs) {
            // Null entries in the request body are skipped silently.
            if (networkInterfaceDTO != null) {
                // With automatic IP, manual DNS and no alternate DNS given, DNS auto mode is forced
                if(isIpAutoDnsManualAndEmpty(networkInterfaceDTO)) {
                    // For example, ipAuto=true, dnsAuto=false and alternateDns "" becomes
                    // dnsAuto=true on the caller's DTO before conversion, so the properties, the
                    // offline record and the event all carry automatic DNS.
                    networkInterfaceDTO.setDnsAutoConfiguration(true);
                }
                Dictionary<Object, Object> properties = NetworkInformationConverter
                        .convertNetworkInterfaceDTOToProperties(networkInterfaceDTO);
                // The switch state is read again for each DTO. An unknown interface name is
                // rejected only when ONLINE; in other states any name is written to offline
                // storage.
                if (ioManager.getFrontSwitchState().equals(FrontSwitchState.ONLINE)) {
                    NetworkAdapter adapter = networkAdapterMap.get(networkInterfaceDTO.getName());
                    if (adapter == null) {
                        // Throwing here leaves earlier DTOs already applied, stored and announced;
                        // nothing is rolled back.
                        throw new NetworkRestApiException(new IllegalArgumentException(
                                "Unknown network interface: " + networkInterfaceDTO.getName()));
                    }
                    updateConnections(properties, adapter);
                }
                NetworkInterface offlineNetworkInterface = NetworkInformationConverter
                            .convertNetworkInterfaceDTOToNetworkInterface(networkInterfaceDTO);
                try {
                    // The offline record is written whether or not the switch is ONLINE, so stored
                    // settings follow the last update.
                    networkInterfaceManager.writeOfflineInterface(offlineNetworkInterface);
                } catch (NetworkInterfaceException e) {
                    throw new NetworkRestApiException(e);
                }
                // The event is posted only after the write succeeds, and it carries the same
                // dictionary that was given to the live connections.
                eventAdmin.postEvent(new Event(UPDATE_NETWORK_TOPIC, properties));
            }

        }
    }

    /**
     * Only the alternate DNS value is tested for emptiness; the primary DNS value is not
     * consulted.
     */
    private boolean isIpAutoDnsManualAndEmpty(NetworkInterfaceDTO networkInterfaceDTO) {
        return networkInterfaceDTO.isIpAutoConfiguration() &&
                !networkInterfaceDTO.isDnsAutoConfiguration() &&
                (networkInterfaceDTO.getAlternateDns() == null || networkInterfaceDTO.getAlternateDns().isEmpty());
    }

    private void updateConnections(Dictionary<Object, Object> properties, NetworkAdapter adapter) throws NetworkRestApiException {
        if (adapter.getConnections() != null) {
            // The loop runs over a snapshot of the adapter's connections, so changes that
            // setProperties makes to the adapter's own collection do not affect this iteration.
            List<Object> connections = new ArrayList<Object>(adapter.getConnections());
            for (Object connection : connections) {
                NetworkConnection networkConnection = (NetworkConnection) connection;
                try {
                    // The first connection that fails stops the loop, so the remaining connections
                    // and all later DTOs are left unchanged.
                    networkConnection.setProperties(properties);
                } catch (Exception e) {
                    throw new NetworkRestApiException(e);
                }

            }
        }
    }


    protected void bindNetworkManager(NetworkManager networkManager) {
        this.networkManager = networkManager;
    }

    /**
     * The field is cleared only if the instance being unbound is the current one, so a late unbind
     * of a replaced service does not null out the newer binding; the other unbind methods follow
     * the same rule.
     */
    protected void unbindNetworkManager(NetworkManager networkManager) {
        if(this.networkManager == networkManager) {
            this.networkManager = null;
        }
    }

    protected void bindIoManager(InputsOutputsManager ioManager) {
        this.ioManager = ioManager;
    }

    protected void unbindIoManager(InputsOutputsManager ioManager) {
        if(this.ioManager == ioManager) {
            this.ioManager = null;
        }
    }

    protected void bindNetworkInterfaceManager(NetworkInterfaceManager networkInterfaceManager) {
        this.networkInterfaceManager = networkInterfaceManager;
    }

    protected void unbindNetworkInterfaceManager(NetworkInterfaceManager networkInterfaceManager) {
        if(this.networkInterfaceManager == networkInterfaceManager) {
            this.networkInterfaceManager = null;
        }
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin eventAdmin) {
        if(this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }
}
