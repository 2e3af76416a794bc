/*
 * Performs factory resets of KNX products on TP and RF media, and of the coupler, as an OSGi
 * declarative-services component whose collaborators arrive through bind/unbind pairs. A full
 * reset runs a fixed sequence: wait for link sessions, clear the request queue, remove coupler
 * translations, reset RF products and then TP products, clear discovery, address repositories,
 * group links and channels, and finally report by event. The volatile haltEverything flag is set
 * by stop and cleared when a full reset starts. The full-reset steps check it before they start
 * and before each product, so a running reset returns early. Unknown TP products in programming
 * mode are reset by queueing reset requests at their own address, or after moving them to the
 * upper-bound TP address. Unknown RF products are handed to an RF workflow, and outcomes are
 * published through EventAdmin.
 */
package com.welvera.easy.services.product.impl;

import com.google.common.collect.Sets;
import com.welvera.easy.address.GroupAddressRepository;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.IndividualAddressConstants;
import com.welvera.easy.address.IndividualAddressRepository;
import com.welvera.easy.address.exception.MasterResetException;
import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.address.exception.RfExceptionCode;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.dao.link.GroupLinkDAO;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.knx.communication.KnxCommunicationConstants;
import com.welvera.easy.knx.communication.entity.Coupler;
import com.welvera.easy.knx.communication.exceptions.KnxCouplerException;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.requestresponse.MasterResetRequestFactory;
import com.welvera.easy.requestresponse.ProductRequestFactory;
import com.welvera.easy.services.address.impl.LinkSessionManager;
import com.welvera.easy.services.catalog.CatalogConstants;
import com.welvera.easy.services.downloadmanager.DownloadManager;
import com.welvera.easy.services.product.ProductFilterBuilder;
import com.welvera.easy.services.product.ProductKnxService;
import com.welvera.easy.services.product.ProductMemoryService;
import com.welvera.easy.services.product.ResetService;
import com.welvera.easy.services.productdiscovery.ProductDiscoveryAdmin;
import com.welvera.easy.services.reset.ResetProductKnxService;
import com.welvera.easy.services.rf.RfWorkflowService;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.knxng.services.requestresponse.constants.RunningState;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.workflow.WorkflowResponse;
import com.welvera.utils.session.impl.CouplerSessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ResetService.class)
public class ResetServiceImpl implements ResetService {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  @org.apache.felix.scr.annotations.Reference
  private ProductDAO productDAO;

  @org.apache.felix.scr.annotations.Reference
  private RequestManager requestManager;

  @org.apache.felix.scr.annotations.Reference
  private ConsumerManager consumerManager;

  @org.apache.felix.scr.annotations.Reference
  private EventAdmin eventAdminService;

  @org.apache.felix.scr.annotations.Reference
  private KnxCouplerService couplerService;

  @org.apache.felix.scr.annotations.Reference
  private GroupAddressRepository groupAddressRepository;

  @org.apache.felix.scr.annotations.Reference
  private ProductDiscoveryAdmin serialNumberDiscoveryService;

  @org.apache.felix.scr.annotations.Reference
  private ResetProductKnxService resetProductKnxService;

  @org.apache.felix.scr.annotations.Reference
  private ProductMemoryService productMemoryService;

  @org.apache.felix.scr.annotations.Reference
  private ProductKnxService productKnxService;

  @org.apache.felix.scr.annotations.Reference
  private DownloadManager downloadManager;

  @org.apache.felix.scr.annotations.Reference
  private IndividualAddressRepository individualAddressRepository;

  @org.apache.felix.scr.annotations.Reference
  private GroupLinkDAO groupLinkDAO;

  @org.apache.felix.scr.annotations.Reference
  private ChannelDAO channelDAO;

  @org.apache.felix.scr.annotations.Reference
  private RfWorkflowService rfWorkflowService;

  @org.apache.felix.scr.annotations.Reference
  private LinkSessionManager linkRequestManagerFactory;

  @org.apache.felix.scr.annotations.Reference
  private CouplerSessionManager couplerSessionManager;

  /**
   * Pause that hardResetUnknownRfProducts applies after launching the RF workflow. It is passed to
   * Thread.sleep, so it counts milliseconds; it starts from the RF wait constant and nothing in
   * this class changes it.
   */
  private long maxWaitTime = KnxCommunicationConstants.MAX_WAIT_TIME_RF;

  /**
   * Written by stop and read by the full-reset loops, possibly on different threads; volatile
   * makes the write visible to the running reset. Only hardResetAllKnownProducts clears it, and
   * only its steps check it.
   */
  private volatile boolean haltEverything = false;

  @Override
  public void hardResetAllKnownProducts() {
    // Cleared first so that a stop from an earlier run does not abort this one. A stop during this
    // run leaves the flag true until the next full reset.
    haltEverything = false;
    // Pending link sessions finish before the request queue is cleared, so no queued request
    // reaches products that are about to be reset.
    linkRequestManagerFactory.waitUntilFinished();
    requestManager.clear();
    // The steps run in order and each one checks the halt flag itself. finishHardReset has no halt
    // check, so a halted run still ends with a FINISHED or FAILED event, decided only by the
    // product DAO.
    resetTranslations();
    resetRfProducts();
    resetTpProducts();
    clearChannelAndGroupAddress();
    finishHardReset();
  }

  private void resetTranslations() {
    if (haltEverything)
      return;
    try {
      // If the coupler is unavailable, the error is only logged and the full reset continues with
      // the products.
      couplerService.removeAllTranslations();
    } catch (KnxCouplerException e1) {
      logger.error("Error during hardResetAllProducts - Coupler not available", e1);
    }
  }

  private void clearChannelAndGroupAddress() {
    if (haltEverything)
      return;
    // Discovered products are cleared first, then the address repositories and group links, and
    // last the channels. Each of the last two steps sends its own event.
    serialNumberDiscoveryService.clearDiscoveredProducts(null);
    clearRepositories();
    clearChannelManager();
  }

  @Override
  public void hardResetUnknownTpProducts() {
    // Start time is kept only for the debug log written in the finally block.
    long startTime = System.currentTimeMillis();
    // Addresses of every product in the DAO. When there are none, no installation product can
    // clash, so every product in programming mode is reset through one addressing-mode request.
    Set<IndividualAddress> iaOfTheInstallation = getIndividualAddressesOfInstallation();

    try {
      if (CollectionUtils.isNullOrEmpty(iaOfTheInstallation)) {
        resetProductsInAddressingModeInnerRequests();
      } else {
        hardResetProductsWhenInstallationIsNotEmpty(iaOfTheInstallation);
      }
    } catch (RequestResponseException e) {
      logger.error("Error during reset of prog mode products", e);
    } finally {
      logger.debug("hardResetUnknownTpProducts - time :" + (System.currentTimeMillis() - startTime));
      eventAdminService.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNTPFINISHED", (Map<String, String>) null));
    }
  }

  /**
   * Example: programming-mode addresses {A,B,C} and installation addresses {A,D}. The intersection
   * {A} is checked for serial numbers that belong to no installation product; each such product is
   * moved to the upper-bound address and reset there. The difference {B,C} gets reset requests
   * sent straight to B and C. If no product is in programming mode, nothing happens.
   */
  private void hardResetProductsWhenInstallationIsNotEmpty(Set<IndividualAddress> iaOfTheInstallation) throws RequestResponseException {
    Set<IndividualAddress> individualAddressesOfProductInProgMode = productKnxService.readIndividualAddressesOfProductsInAddressingMode();
    if (!CollectionUtils.isNullOrEmpty(individualAddressesOfProductInProgMode)) {
      // Guava's Sets.intersection and Sets.difference return unmodifiable views backed by both
      // sets, not copies.
      Set<IndividualAddress> addressOfInstallation = Sets.intersection(individualAddressesOfProductInProgMode, iaOfTheInstallation);
      if (!CollectionUtils.isNullOrEmpty(addressOfInstallation)) {
        Set<SerialNumber> serialNumbersOutOfInstallation = getSerialNumbersOutOfInstallation(addressOfInstallation);
        // Only serial numbers that no DAO product owns are readdressed, so installation products
        // that happen to share an address in programming mode keep their address.
        if (!serialNumbersOutOfInstallation.isEmpty()) {
          for (SerialNumber sn : serialNumbersOutOfInstallation) {
            setIndividualAddressBySerialNumber(sn);
          }
          sendResetRequestsOnBus();
        }
        // Addresses in prog mode that are not part of the installation
        Set<IndividualAddress> addressOutOfInstallation = Sets.difference(individualAddressesOfProductInProgMode, iaOfTheInstallation);
        // reset of the products that are out of installation
        if (!CollectionUtils.isNullOrEmpty(addressOutOfInstallation)) {
          for (IndividualAddress ia : addressOutOfInstallation) {
            sendResetRequestsOnBus(ia);
          }
        }
      } else {
        // No programming-mode address matches the installation, so all of them take the same
        // upper-bound inner-request path used for an empty installation.
        resetProductsInAddressingModeInnerRequests();
      }
    }
  }

  /**
   * Union of the serial numbers read at each address. The set collapses duplicates, and a failing
   * read propagates and stops the whole unknown-TP reset.
   */
  private Set<SerialNumber> getSerialNumbers(Set<IndividualAddress> addressOfInstallation) throws RequestResponseException {
    Set<SerialNumber> serialNumbers = new HashSet<>();
    for (IndividualAddress address : addressOfInstallation) {
      serialNumbers.addAll(productKnxService.readSerialNumbersByAddress(address));
    }
    return serialNumbers;
  }

  @Override
  public void hardResetUnknownRfProducts() {

    try {
      WorkflowResponse response = rfWorkflowService.launchRfResetWorkflowUnknownProduct();
      // The response is already known, but the sleep runs whatever it says, so the finished or
      // failure event is posted only after maxWaitTime.
      Thread.sleep(maxWaitTime);

      if (response.isSuccess()) {
        eventAdminService.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRFFINISHED", (Map<String, String>) null));

      } else {

        Map<String, Object> properties = new HashMap<String, Object>();
        // Failure events carry an empty property map; the topic alone tells which failure
        // happened, as chosen by getFailureCause.
        String eventType = getFailureCause(response);

        eventAdminService.postEvent(new Event(eventType, properties));

      }
    } catch (InterruptedException e) {
      // An interrupted sleep is only logged, and in that case no finished or failure event is
      // posted.
      logger.error("Error during hardResetUnknownRfProducts", e);
    }
  }

  private void resetProductsInAddressingModeInnerRequests() {
    IndividualAddress upperBoundTPAddress = new IndividualAddress(IndividualAddressConstants.UPPER_BOUND_TP);
    // The request consumer is resumed when it is not in the RUNNING state, so that the synchronous
    // request below can be processed instead of waiting on a stopped consumer.
    if (!RunningState.RUNNING.equals(consumerManager.getRunningState())) {
      logger.error("RequestManager is not running, launching RequestManager");
      consumerManager.resumeRequesting();
    }
    // The reset requests target the upper-bound address and travel as inner requests of a single
    // write-address-in-programming-mode request. Products therefore get that address first and are
    // then reset at it.
    List<Request> innerRequests = buildResetRequests(upperBoundTPAddress);
    writeAddressInProgModeInnerRequest(upperBoundTPAddress, MediaType.TP, innerRequests);
  }

  @Override
  public void resetCoupler() {
    long startTime = System.currentTimeMillis();
    Coupler coupler = couplerService.getCoupler();

    // With no coupler, nothing is sent and only the timing is logged; no start, done or fail event
    // is posted.
    if (coupler != null) {
      try {
        // The coupler session is opened with this service as argument and closed in finally,
        // whether the reset request succeeds or fails.
        couplerSessionManager.open(this);
        eventAdminService.postEvent(new Event("resetFactoryCouplerStart", (Map<String, Object>) null));
        // Synchronous, so the done event is posted only after the request manager returns. A
        // RequestResponseException skips the done event and posts the fail event instead.
        requestManager.processRequestSynchronously(MasterResetRequestFactory.createFactoryResetCouplerRequest(coupler.getAddress(), coupler.getSerialNumber()));
        eventAdminService.postEvent(new Event("resetFactoryCouplerDone", (Map<String, Object>) null));
      } catch (RequestResponseException e) {
        logger.error("An error occured when resetting the coupler.", e);
        eventAdminService.postEvent(new Event("resetFactoryCouplerFail", (Map<String, Object>) null));
      } finally {
        couplerSessionManager.close();
      }
    }
    logger.debug("hardResetCoupler - time :" + (System.currentTimeMillis() - startTime));
  }

  /**
   * Builds one FEC reset request plus one SEC reset request per configuration object index, all
   * for TP and all with the same literal options. With three configuration indexes, for example,
   * the list holds four requests, FEC first.
   */
  private List<Request> buildResetRequests(IndividualAddress ia) {
    List<Request> requests = new ArrayList<Request>();

    // Prepare the reset request for the product
    requests.add(MasterResetRequestFactory.createFactoryResetRequest(ProductProfile.FEC, ia, null, null, new String[] { MediaType.TP.toString() }, true, 5, false));

    // Prepare the reset request for the SEC
    for (Integer confObjectIndex : CatalogConstants.getAllConfigurationObjectIndex()) {
      requests.add(MasterResetRequestFactory.createFactoryResetRequest(ProductProfile.SEC, ia, null, confObjectIndex, new String[] { MediaType.TP.toString() }, true, 5,
          false));
    }
    return requests;
  }

  private void resetRfProducts() {

    // RF products are reset one at a time, each with the true flag and an empty index array. Then
    // their stored values are removed and a RESET event carries the product's parameters. A
    // failure on one product is logged, and the loop moves on to the next product.
    List<Product> products = productDAO.find(new ProductFilterBuilder().withMediaType(MediaType.RF).build());
    for (Product product : products) {

      // Checked before each product, so a stop takes effect between products and never part-way
      // through one.
      if (haltEverything) {
        return;
      }

      try {
        resetProductKnxService.factoryReset(product, true,new int[0]);

        // Removing all values from product
        productMemoryService.removeProduct(product);

        // Notify that the product has been reset
        Map<String, Object> params = product.getParamsFromProduct(false);
        eventAdminService.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/RESET", params));
      } catch (ProductException | MasterResetException ex) {
        logger.error("An error occured when resetting the product", ex);
      }
    }
  }

  private void resetTpProducts() {

    // TP products are handled in two passes. The first pass sends factoryReset to every product
    // with the false flag. The second pass checks each reset, removes the product's stored values
    // and posts RESET.
    List<Product> products = productDAO.find(new ProductFilterBuilder().withMediaType(MediaType.TP).build());

    for (Product product : products) {

      if (haltEverything) {
        return;
      }

      try {
        resetProductKnxService.factoryReset(product, false, new int[0]);
      } catch (MasterResetException ex) {
        // A failed reset request is only logged; the product is still checked in the second pass,
        // where a failed check is logged in turn.
        logger.error("An error occured when reseting the product.", ex);
      }
    }

    // Runs over the same list fetched before the first pass, so products added to the DAO
    // meanwhile are not checked. The halt flag is tested again before each product.
    for (Product product : products) {

      if (haltEverything) {
        return;
      }

      try {
        resetProductKnxService.checkFactoryReset(product);

        // Removing all values from product
        productMemoryService.removeProduct(product);

        // Notify that the product has been reset
        Map<String, Object> params = product.getParamsFromProduct(false);
        eventAdminService.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/RESET", params));
      } catch (ProductException | MasterResetException ex) {
        logger.error("An error occured when checking reset of the product.", ex);
      }
    }
  }

  private void finishHardReset() {

    // Success means the product DAO is empty. If any product remains, FAILED is posted and the
    // product memory store is left as it is.
    if (productDAO.findAll().isEmpty()) {

      try {
        // A failure here posts FAILED and returns before the FINISHED event, so exactly one of the
        // two events is posted on this path.
        productMemoryService.removeAllProducts();
      } catch (ProductException e) {
        logger.error("An error occurs when trying to hardreset all products", e);
        eventAdminService.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/MASTERRESET/FAILED", (Map<String, Object>) null));
        return;
      }

      Map<String, Object> properties = new HashMap<String, Object>();
      eventAdminService.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/MASTERRESET/FINISHED", properties));
    } else {
      // DAO has not been cleaned/All products were not removed from DAO
      eventAdminService.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/MASTERRESET/FAILED", (Map<String, Object>) null));
    }

  }

  /**
   * This method is called if the reset rf unknown does not success, it return the event type associated to the failure.
   * 
   * @param response
   *          the workflow response for reset rf unknown product.
   * 
   * @return String the event type associated to the failure.
   */
  private String getFailureCause(WorkflowResponse response) {
    // Default topic, used when no failure reason is an RfException with the more-than-one-code-pin
    // code, including when the list of reasons is empty.
    String eventType = "com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRF_NOPRODUCT_DISCOVEREDFAILED";

    for (Exception e : response.getFailureReasons()) {
      if (e instanceof RfException) {
        // The first matching RfException decides the topic, and the break ends the scan; other
        // exception types are ignored.
        if (RfExceptionCode.MORE_THAN_ONE_CODEPIN_DETECTED_ERROR.equals(((RfException) e).getExceptionCode())) {
          eventType = "com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRF_MORETHANONEPRODUCTDISCOVEREDFAILED";
          break;
        }
      }
    }

    return eventType;
  }

  /**
   * Write address of the products in prog mode
   * 
   * @param upperBoundTPAddress
   *          is the address for which the inner requests will be sent
   * @param media
   *          the media of the products
   * @param innerRequests
   *          the requests sent to the written address
   */
  private void writeAddressInProgModeInnerRequest(IndividualAddress upperBoundTPAddress, MediaType media, List<Request> innerRequests) {
    try {
      Request request = ProductRequestFactory.createWriteAddressProgModeRequestInnerRequest(upperBoundTPAddress, media, innerRequests);
      // Errors are logged and not rethrown, so the catch in hardResetUnknownTpProducts never sees
      // a failure from this path.
      requestManager.processRequestSynchronously(request);
      logger.debug("wait over for address write in prog Mode");
    } catch (RequestResponseException e) {
      logger.error("Could not reset the addresses", e);
    }
  }

  private Set<IndividualAddress> getIndividualAddressesOfInstallation() {
    Set<IndividualAddress> individualAddressesOfInstallation = new HashSet<>();
    Product p;
    for (Product product : productDAO.findAll()) {
      p = product;
      // Products that share an address add it once. A product with a null address adds one null
      // element, which HashSet accepts.
      individualAddressesOfInstallation.add(p.getIndividualAddress());
    }
    return individualAddressesOfInstallation;
  }

  /**
   * Example: serial numbers read at the addresses are {S1,S2} and the DAO products own {S1,S9}.
   * Removing S1 and S9 leaves {S2}, the product that shares an address without being part of the
   * installation.
   */
  private Set<SerialNumber> getSerialNumbersOutOfInstallation(Set<IndividualAddress> addressOfInstallation) throws RequestResponseException {
    Set<SerialNumber> serialNumbers = getSerialNumbers(addressOfInstallation);
    // Compare installation with product SN in Prog Mode
    Set<SerialNumber> serialNumbersOutOfInstallation = new HashSet<>(serialNumbers);
    Product p;
    for (Product product : productDAO.findAll()) {
      p = product;
      serialNumbersOutOfInstallation.remove(p.getSerialNumber());
    }
    return serialNumbersOutOfInstallation;
  }

  private void setIndividualAddressBySerialNumber(SerialNumber sn) throws RequestResponseException {
    // Writes the upper-bound TP address to the product with this serial number, synchronously, so
    // the write is processed before the reset requests are queued.
    Request requestWrite = ProductRequestFactory.createWriteIndividualAddressRequest(sn, IndividualAddressConstants.UPPER_BOUND_TP_ADDRESS);
    requestManager.processRequestSynchronously(requestWrite);
  }

  private void sendResetRequestsOnBus() throws RequestResponseException {
    // Variant with no argument that targets the upper-bound address, where the readdressed
    // products now sit.
    sendResetRequestsOnBus(IndividualAddressConstants.UPPER_BOUND_TP_ADDRESS);
  }

  private void clearChannelManager() {
    logger.debug("Event Master Reset Ended");
    // Channels are removed from both cache and persistence before listeners are told.
    channelDAO.removeFromCacheAndPersistence();
    // EventAdmin.sendEvent delivers synchronously, unlike the postEvent calls elsewhere, so
    // handlers of this topic have run before the method returns.
    eventAdminService.sendEvent(new Event("com/welvera/knxng/services/product/ProductEvent/MASTERRESET/CHANNEL_MANAGER_CLEAR", (Map<String, ?>) null));
  }

  private void clearRepositories() {
    // Both address repositories are cleared before group links. A DAO failure while deleting links
    // is only logged, and REPOSITORIES_CLEARED is still sent.
    individualAddressRepository.clear();
    groupAddressRepository.clear();
    try {
      groupLinkDAO.deleteAll();
    } catch (DAOException e) {
      logger.error("Error during Master reset", e);
    }
    eventAdminService.sendEvent(new Event("com/welvera/knxng/services/product/ProductEvent/MASTERRESET/REPOSITORIES_CLEARED", (Map<String, ?>) null));
  }

  private void sendResetRequestsOnBus(IndividualAddress ia) throws RequestResponseException {
    // The requests are handed to the request manager one by one in list order through addRequest,
    // rather than through the synchronous call used elsewhere in this class.
    List<Request> requests = buildResetRequests(ia);
    // send reset requests set
    for(Request request : requests){
      requestManager.addRequest(request);
    }
  }

  @Override
  public void stop() {
    // Only sets the flag. The current step of a full reset finishes and the next check returns;
    // unknown-product and coupler resets do not read the flag.
    haltEverything = true;
  }

  protected void bindProductDAO(ProductDAO productDAO) {
    this.productDAO = productDAO;
  }

  protected void unbindProductDAO(ProductDAO dao) {
    // An unbind clears the field only when the departing instance is the one bound. A late unbind
    // for a replaced service therefore leaves the newer reference in place, and every unbind below
    // follows the same rule.
    if (this.productDAO == dao) {
      this.productDAO = null;
    }
  }

  protected void bindRequestManager(RequestManager requestManager) {
    this.requestManager = requestManager;
  }

  protected void unbindRequestManager(RequestManager manager) {
    // Once cleared, the full and unknown-TP resets that call the request manager cannot run until
    // a new one is bound.
    if (this.requestManager == manager) {
      this.requestManager = null;
    }
  }

  protected void bindConsumerManager(ConsumerManager consumerManager) {
    this.consumerManager = consumerManager;
  }

  protected void unbindConsumerManager(ConsumerManager manager) {
    if (this.consumerManager == manager) {
      this.consumerManager = null;
    }
  }

  protected void bindEventAdminService(EventAdmin eventAdminService) {
    this.eventAdminService = eventAdminService;
  }

  protected void unbindEventAdminService(EventAdmin admin) {
    // Without a bound EventAdmin, every reset path that posts or sends events would fail at its
    // first event.
    if (this.eventAdminService == admin) {
      this.eventAdminService = null;
    }
  }

  protected void bindCouplerService(KnxCouplerService couplerService) {
    this.couplerService = couplerService;
  }

  protected void unbindCouplerService(KnxCouplerService service) {
    // resetTranslations and resetCoupler both rely on this reference.
    if (this.couplerService == service) {
      this.couplerService = null;
    }
  }

  protected void bindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
    this.groupAddressRepository = groupAddressRepository;
  }

  protected void unbindGroupAddressRepository(GroupAddressRepository repository) {
    if (this.groupAddressRepository == repository) {
      this.groupAddressRepository = null;
    }
  }

  protected void bindSerialNumberDiscoveryService(ProductDiscoveryAdmin serialNumberDiscoveryService) {
    this.serialNumberDiscoveryService = serialNumberDiscoveryService;
  }

  protected void unbindSerialNumberDiscoveryService(ProductDiscoveryAdmin admin) {
    if (this.serialNumberDiscoveryService == admin) {
      this.serialNumberDiscoveryService = null;
    }
  }

  protected void bindResetProductKnxService(ResetProductKnxService resetProductKnxService) {
    this.resetProductKnxService = resetProductKnxService;
  }

  protected void unbindResetProductKnxService(ResetProductKnxService service) {
    if (this.resetProductKnxService == service) {
      this.resetProductKnxService = null;
    }
  }

  protected void bindProductMemoryService(ProductMemoryService productMemoryService) {
    this.productMemoryService = productMemoryService;
  }

  protected void unbindProductMemoryService(ProductMemoryService service) {
    if (this.productMemoryService == service) {
      this.productMemoryService = null;
    }
  }

  protected void bindProductKnxService(ProductKnxService productKnxService) {
    this.productKnxService = productKnxService;
  }

  protected void unbindProductKnxService(ProductKnxService service) {
    if (this.productKnxService == service) {
      this.productKnxService = null;
    }
  }

  protected void bindDownloadManager(DownloadManager downloadManager) {
    this.downloadManager = downloadManager;
  }

  protected void unbindDownloadManager(DownloadManager manager) {
    if (this.downloadManager == manager) {
      this.downloadManager = null;
    }
  }

  protected void bindIndividualAddressRepository(IndividualAddressRepository individualAddressRepository) {
    this.individualAddressRepository = individualAddressRepository;
  }

  protected void unbindIndividualAddressRepository(IndividualAddressRepository repository) {
    if (this.individualAddressRepository == repository) {
      this.individualAddressRepository = null;
    }
  }

  protected void bindGroupLinkDAO(GroupLinkDAO groupLinkDAO) {
    this.groupLinkDAO = groupLinkDAO;
  }

  protected void unbindGroupLinkDAO(GroupLinkDAO dao) {
    if (this.groupLinkDAO == dao) {
      this.groupLinkDAO = null;
    }
  }

  protected void bindChannelDAO(ChannelDAO channelDAO) {
    this.channelDAO = channelDAO;
  }

  protected void unbindChannelDAO(ChannelDAO dao) {
    if (this.channelDAO == dao) {
      this.channelDAO = null;
    }
  }

  protected void bindRfWorkflowService(RfWorkflowService rfWorkflowService) {
    this.rfWorkflowService = rfWorkflowService;
  }

  protected void unbindRfWorkflowService(RfWorkflowService service) {
    if (this.rfWorkflowService == service) {
      this.rfWorkflowService = null;
    }
  }

  /**
   * Bind for LinkSessionManager setter.
   * 
   * @param linkRequestManagerFactory
   *          the linkRequestManagerFactory to set
   */
  protected void bindLinkRequestManagerFactory(LinkSessionManager linkRequestManagerFactory) {
    // Bound reference awaited at the start of every full reset through waitUntilFinished.
    this.linkRequestManagerFactory = linkRequestManagerFactory;
  }

  /**
   * Unbind for LinkSessionManager setter.
   * 
   * @param manager
   *          the linkRequestManagerFactory to unset
   */
  protected void unbindLinkRequestManagerFactory(LinkSessionManager manager) {
    if (this.linkRequestManagerFactory == manager) {
      this.linkRequestManagerFactory = null;
    }
  }

  /**
   * Bind for CouplerSessionManager setter.
   * 
   * @param couplerSessionManager
   *          the couplerSessionManager to set
   */
  protected void bindCouplerSessionManager(CouplerSessionManager couplerSessionManager) {
    // The session opened and closed around the coupler reset request.
    this.couplerSessionManager = couplerSessionManager;
  }

  /**
   * Unbind for CouplerSessionManager setter.
   * 
   * @param manager
   *          the couplerSessionManager to unset
   */
  protected void unbindCouplerSessionManager(CouplerSessionManager manager) {
    // Same identity check as the other unbind methods, so a replaced session manager stays bound.
    if (this.couplerSessionManager == manager) {
      this.couplerSessionManager = null;
    }
  }
}
