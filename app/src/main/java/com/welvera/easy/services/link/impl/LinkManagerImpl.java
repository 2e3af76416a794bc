/*
 * Turns group-link changes into asynchronous link creation or removal on the addressing workers.
 * updateGroupLinks compares each group link's output channel ids with the ones the DAO stores for
 * that link's first input channel. The first link decides whether the update adds or removes
 * outputs, and the differing ids of every link are merged into one set. The job runs on a
 * RunnableManager built from the component factory; it opens the link session manager, calls the
 * addressing worker and the domovea worker in turn, then flushes the session. Other entry points
 * act directly on Link collections, and configuration changes set the thread count used by each
 * new RunnableManager.
 */
package com.welvera.easy.services.link.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.dao.link.GroupLinkDAO;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.link.Link;
import com.welvera.easy.link.LinkConstants;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.exception.GroupLinkExceptionCode;
import com.welvera.easy.services.address.impl.LinkSessionManager;
import com.welvera.easy.services.channel.GroupLinkHelper;
import com.welvera.easy.services.link.DomoveaAddressingWorker;
import com.welvera.easy.services.link.LinkManager;
import com.welvera.easy.services.link.filtering.FilterFactory;
import com.welvera.easy.utils.AbstractRunnable;
import com.welvera.easy.utils.RunnableManager;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.services.ServiceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true)
@Service(LinkManager.class)
@Properties(@Property(
                label = LinkManagerImpl.THREAD_COUNT_LABEL,
                description = LinkManagerImpl.THREAD_COUNT_DESC,
                name = LinkManagerImpl.THREAD_COUNT_NAME,
                intValue = LinkManagerImpl.THREAD_COUNT))
public class LinkManagerImpl implements LinkManager {
  /**
   * logger
   */
  private Logger logger = LoggerFactory.getLogger(this.getClass());

  /**
   * the label of the property defining the RunnableManager thread count
   */
  protected static final String THREAD_COUNT_LABEL = "thread count";

  /**
   * the description of the property defining the RunnableManager thread count
   */
  protected static final String THREAD_COUNT_DESC = "count of thread used for addressing links";

  /**
   * the name of the property which defines internal running thread count
   */
  protected static final String THREAD_COUNT_NAME = "threadCount";

  /**
   * the default count of thread used for internal runnables
   */
  protected static final int THREAD_COUNT = 1;

  @Reference
  private EventAdmin eventAdmin;

  /** Reference to the service LinkAddressingWorkerImpl */
  @Reference
  private LinkAddressingWorkerImpl linkAddressingWorker;

  /**
   * Reference to linkDao
   */
  @Reference
  private GroupLinkDAO linkDao;

  /**
   * Runnable Manager used to run the link runnables asynchronously
   */
  private RunnableManager linkRunnableManager;

  @Reference(target = "(component.factory=RunnableManagerFactory)")
  private ComponentFactory runnableManagerFactory;

  /**
   * Starts at THREAD_COUNT (1) and is changed only by modified(); it is read each time
   * buildRunnableManager runs, so a new value also applies to every manager built later.
   */
  private Integer threadCount = THREAD_COUNT;

  @Reference
  private DomoveaAddressingWorker domoveaAddressingWorker;

  @Reference
  private LinkSessionManager linkRequestManagerFactory;

  @Reference
  private GroupLinkHelper grouplinkHelper;

  /**
   * A new thread count is applied when the value is a positive Integer, and is also passed to the
   * current RunnableManager if one exists. Otherwise the change is ignored and threadCount keeps
   * its previous value.
   */
  @Modified
  protected void modified(Map<String, Object> properties) {
    // The configuration value must be an Integer; any other type stored under threadCount makes
    // this cast throw ClassCastException.
    Integer newThreadCount = (Integer) properties.get(THREAD_COUNT_NAME);
    if (newThreadCount != null && newThreadCount > 0) {
      this.threadCount = newThreadCount;
      // linkRunnableManager is null until the first create or remove job is scheduled, so before
      // that only threadCount changes.
      if (linkRunnableManager != null) {
        linkRunnableManager.setMaxThreadCount(newThreadCount);
      }
    }
  }

  @Deactivate
  protected void deactivate() {
    // The runnable manager is stopped and the link session manager is closed before the
    // addressing worker reference is dropped.
    stop();
    linkAddressingWorker = null;
  }

  /*
   * (non-Javadoc)
   * @see com.welvera.easy.services.link.LinkManager#stop()
   */
  @Override
  public void stop() {
    if (linkRunnableManager != null) {
      linkRunnableManager.stop();
    }

    // The session manager is closed whether or not a runnable manager was ever built.
    linkRequestManagerFactory.close();
  }

  /**
   * A null or empty collection does nothing. A GroupLinkException raised while comparing output
   * sets propagates before any job is scheduled.
   */
  public synchronized void updateGroupLinks(Collection<GroupLink> groupLinks) throws GroupLinkException {

    if (!CollectionUtils.isNullOrEmpty(groupLinks)) {
      Collection<Long> changedOutputs = new HashSet<Long>();

      // Cannot be null here: the collection is non-empty, so the loop runs at least once and
      // getOperationType either returns a value or throws.
      Boolean isAddition = extractChangedOutputs(groupLinks, changedOutputs);

      if (isAddition) {
        // The inputs of all links and the merged set of changed outputs go to a single job.
        createGroupLinks(getInputs(groupLinks), changedOutputs);
      } else {
        removeGroupLinks(getInputs(groupLinks), changedOutputs);
      }
    }
  }

  /**
   * extract channels which potentially changed, but also defines what type of update it is
   * @param groupLinks
   * @param outputs
   * @return true if the changed part is a addition to the addresses configuration
   * @throws GroupLinkException
   */
  private Boolean extractChangedOutputs(Collection<GroupLink> groupLinks, Collection<Long> outputs)
      throws GroupLinkException {

    // NULL | add | remove
    Boolean isAddition = null;

    // Changed outputs accumulate across links. Each link's difference is computed on its own set
    // before being added, so ids collected for earlier links are kept.
    for (GroupLink groupLink : groupLinks) {
      Collection<Long> newOutputSet = groupLink.getOutputChannelIds();

      // Looked up through the DAO by the link's first input channel, not by the link itself.
      Collection<Long> existingOutputSet = getExistingOutputSet(groupLink);

      // Only the first link sets the direction. Example: first link {1,2,3} against stored {1,2}
      // is an addition. A second link {4} against stored {4,5} is still handled as an addition:
      // {4} minus {4,5} is empty, so it contributes nothing.
      if (isAddition == null) { // only once
        isAddition = getOperationType(newOutputSet, existingOutputSet);
      }

      Collection<Long> linkOutputs;
      // Addition keeps new ids not yet stored: {1,2,3} minus {1,2} gives {3}. Removal keeps stored
      // ids no longer present: {1,2,3} minus {1,3} gives {2}.
      if (isAddition) {
        linkOutputs = new HashSet<Long>(newOutputSet);
        linkOutputs.removeAll(existingOutputSet);
      } else {
        linkOutputs = new HashSet<Long>(existingOutputSet);
        linkOutputs.removeAll(newOutputSet);
      }
      outputs.addAll(linkOutputs);
    }

    return isAddition;
  }

  private Boolean getOperationType(Collection<Long> newOutputSet, Collection<Long> existingOutputSet)
      throws GroupLinkException {

    Boolean isAddition = null;
    // Only sizes are compared. Equal sizes throw BAD_ARGUMENT even when the contents differ, for
    // example {1,2} against {1,3}.
    if (newOutputSet.size() > existingOutputSet.size()) {
      isAddition = true;
    } else if (newOutputSet.size() < existingOutputSet.size()) {
      isAddition = false;
    } else {
      throw new GroupLinkException("same output set size, links are not updated",
          GroupLinkExceptionCode.BAD_ARGUMENT);
    }
    return isAddition;
  }

  private Collection<Long> getExistingOutputSet(GroupLink firstNewGroupLink) {
    // The filter matches TRANSMITTER_ID against the first input channel id. An empty input set
    // makes next() throw NoSuchElementException.
    Map<String, Object> filter = FilterFactory.getFilter(LinkConstants.TRANSMITTER_ID.getValue(), firstNewGroupLink
        .getInputChannelIds().iterator().next());
    List<GroupLink> existingGroupLinks = linkDao.find(filter);
    // Only the first stored group link's outputs are used. When nothing is stored, the empty list
    // makes any non-empty new set count as an addition.
    return CollectionUtils.isNullOrEmpty(existingGroupLinks) ? new ArrayList<Long>() : existingGroupLinks.iterator()
        .next().getOutputChannelIds();
  }

  @Override
  public synchronized void createGroupLinks(Collection<Long> inputs, Collection<Long> outputs)
      throws GroupLinkException {
    // Each call builds a new manager and overwrites the field, so stop() and modified() only reach
    // the latest one. terminate() is called right after the single runnable is queued.
    linkRunnableManager = buildRunnableManager();
    linkRunnableManager.askForExecution(new CreateLinksRunnable(inputs, outputs));
    linkRunnableManager.terminate();
  }

  private void removeGroupLinks(Collection<Long> inputs, Collection<Long> outputs) throws GroupLinkException {
    linkRunnableManager = buildRunnableManager();
    linkRunnableManager.askForExecution(new RemoveLinksRunnable(inputs, outputs));
    linkRunnableManager.terminate();
  }

  private Collection<Long> getInputs(Collection<GroupLink> groupLinks) {
    // A HashSet, so an input channel shared by several group links appears only once.
    Collection<Long> inputs = new HashSet<Long>();
    for (GroupLink gl : groupLinks) {
      inputs.addAll(gl.getInputChannelIds());
    }
    return inputs;
  }

  /**
   * Creates an instance of RunnableManager
   * @return instance of RunnableManager
   */
  private RunnableManager buildRunnableManager() {
    // Each manager gets the current thread count and this class's canonical name, and is created
    // by the factory selected by the RunnableManagerFactory target filter.
    java.util.Properties runnableManagerProperties = new java.util.Properties();
    RunnableManager.setThreadCount(runnableManagerProperties, threadCount);
    runnableManagerProperties.put("name", this.getClass().getCanonicalName());
    return (RunnableManager) ServiceUtils.getNewInstanceFromComponentFactory(runnableManagerFactory,
        runnableManagerProperties);
  }

  /*
   * ------------------------------------------------------------------------------------- (non-Javadoc)
   * @see
   * com.welvera.easy.services.link.LinkManager#removeLinksOfChannels(java.util.Collection
   * )
   */
  @Override
  public void removeLinksOfChannels(Collection<Long> channelIds) throws GroupLinkException {
    logger.debug("Remove Link with channel {}", channelIds);
    // The helper returns every link touching the given channels; when it returns none, the workers
    // are not called.
    List<Link> linksToClean = grouplinkHelper.getLinksOfChannels(channelIds);
    if (!CollectionUtils.isNullOrEmpty(linksToClean)) {
      removeLinks(linksToClean);
    }
  }

  /*
   * ----------------------------------------------------------------------------------- (non-Javadoc)
   * @see com.welvera.easy.services.link.LinkManager#optimizeAddresses(java.util.Collection)
   */
  @Override
  public void optimizeAddresses(Collection<Link> links) {
    // Removing and then re-creating the same links rebuilds their addressing. If removal fails,
    // creation is skipped; the error is logged and not thrown to the caller.
    try {
      removeLinks(links);
      createLinks(links);
    } catch (GroupLinkException gle) {
      logger.error("error while optimizing links after domovea export modification", gle);
    }
  }

  /*
   * -------------------------------------------------------------------------------
   * (non-Javadoc)
   * @see
   * com.welvera.easy.services.link.LinkManager#createLinks(java.util.Collection,
   * java.util.Collection)
   */
  @Override
  public void createLinks(Collection<Long> inputs, Collection<Long> outputs) {
    // Failures are not rethrown, so a runnable calling this never sees them. Instead an event with
    // empty properties is posted asynchronously on GROUP_LINK_FAILED_TOPIC.
    GroupLinkException ex = null;
    try {
      List<Link> newLinks = grouplinkHelper.initLinksWithoutAddress(inputs, outputs);
      createLinks(newLinks);
    } catch (GroupLinkException e) {
      logger.error("Error occurs while creating links", e);
      ex = e;
    }

    if (ex != null) {
      eventAdmin.postEvent(new Event(LinkConstants.GROUP_LINK_FAILED_TOPIC.getValue(), new HashMap<String, String>()));
    }
  }

  /**
   * Addressing runs before supervision, so if addressing fails no supervision is added. An
   * AddressingException from either call becomes GROUPLINK_NOT_ADDED.
   */
  private void createLinks(Collection<Link> newLinks) throws GroupLinkException {
    try {
      linkAddressingWorker.createLinks(newLinks);
      domoveaAddressingWorker.addRfRfLinksSupervision(newLinks);
    } catch (AddressingException e) {
      throw new GroupLinkException(e, GroupLinkExceptionCode.GROUPLINK_NOT_ADDED);
    }
  }

  /**
   * The removal counterpart of createLinks(inputs, outputs): errors are only logged, and no
   * failure event is posted.
   */
  private void removeLinks(Collection<Long> inputs, Collection<Long> outputs) {
    try {
      removeLinks(getLinksToClean(inputs, outputs));
    } catch (GroupLinkException ex) {
      logger.error("Error occurs while deleting links", ex);
    }
  }

  @Override
  public void removeLinks(Collection<Link> linksToClean) throws GroupLinkException {
    try {
      // Same order as creation; an AddressingException from either step becomes
      // GROUPLINK_NOT_REMOVED.
      linkAddressingWorker.removeLinks(linksToClean);
      domoveaAddressingWorker.removeRfRfLinksSupervision(linksToClean);
    } catch (AddressingException ex) {
      throw new GroupLinkException(ex, GroupLinkExceptionCode.GROUPLINK_NOT_REMOVED);
    }
  }

  /**
   * For each input, the first stored group link for that transmitter is asked for its links to the
   * given outputs. Inputs with no stored group link add nothing, and the HashSet merges links
   * equal under Link.equals.
   */
  private Collection<Link> getLinksToClean(Collection<Long> inputs, Collection<Long> outputs) throws GroupLinkException {
    Collection<Link> linksToClean = new HashSet<Link>();
    for (Long input : inputs) {
      List<GroupLink> groupLinks = linkDao.find(FilterFactory.getFilter(LinkConstants.TRANSMITTER_ID.getValue(), input));
      if (!CollectionUtils.isNullOrEmpty(groupLinks)) {
        linksToClean.addAll(grouplinkHelper.getLinksOfChannels(groupLinks.iterator().next(), outputs));
      }
    }
    return linksToClean;
  }

  protected void bindEventAdmin(EventAdmin eventAdmin) {
    this.eventAdmin = eventAdmin;
  }

  /**
   * Unbind clears the field only when it still holds the instance being unbound, so a late unbind
   * of a replaced service leaves the new binding in place. The other unbind methods follow the
   * same rule.
   */
  protected void unbindEventAdmin(EventAdmin admin) {
    if (this.eventAdmin == admin) {
      this.eventAdmin = null;
    }
  }

  protected void bindLinkAddressingWorker(LinkAddressingWorkerImpl linkAddressingWorker) {
    this.linkAddressingWorker = linkAddressingWorker;
  }

  protected void unbindLinkAddressingWorker(LinkAddressingWorkerImpl impl) {
    if (this.linkAddressingWorker == impl) {
      this.linkAddressingWorker = null;
    }
  }

  protected void bindLinkDao(GroupLinkDAO linkDao) {
    this.linkDao = linkDao;
  }

  protected void unbindLinkDao(GroupLinkDAO dao) {
    if (this.linkDao == dao) {
      this.linkDao = null;
    }
  }

  protected void bindRunnableManagerFactory(ComponentFactory runnableManagerFactory) {
    this.runnableManagerFactory = runnableManagerFactory;
  }

  protected void unbindRunnableManagerFactory(ComponentFactory factory) {
    if (this.runnableManagerFactory == factory) {
      this.runnableManagerFactory = null;
    }
  }

  protected void bindDomoveaAddressingWorker(DomoveaAddressingWorker domoveaAddressingWorker) {
    this.domoveaAddressingWorker = domoveaAddressingWorker;
  }

  protected void unbindDomoveaAddressingWorker(DomoveaAddressingWorker worker) {
    if (this.domoveaAddressingWorker == worker) {
      this.domoveaAddressingWorker = null;
    }
  }

  protected void bindLinkRequestManagerFactory(LinkSessionManager linkRequestManagerFactory) {
    this.linkRequestManagerFactory = linkRequestManagerFactory;
  }

  protected void unbindLinkRequestManagerFactory(LinkSessionManager manager) {
    if (this.linkRequestManagerFactory == manager) {
      this.linkRequestManagerFactory = null;
    }
  }

  protected void bindGrouplinkHelper(GroupLinkHelper grouplinkHelper) {
    this.grouplinkHelper = grouplinkHelper;
  }

  protected void unbindGrouplinkHelper(GroupLinkHelper helper) {
    if (this.grouplinkHelper == helper) {
      this.grouplinkHelper = null;
    }
  }

  /**
   * Internal runnable for link group creation
   */
  protected class CreateLinksRunnable extends AbstractRunnable {

    private Collection<Long> inputs;
    private Collection<Long> outputs;

    protected CreateLinksRunnable(Collection<Long> inputs, Collection<Long> outputs) {
      this.inputs = inputs;
      this.outputs = outputs;
    }

    /**
     * The session is opened under the runnable's name, and the finally block flushes it even when
     * createLinks throws an unchecked exception.
     */
    protected void doRun() {
      try {
        linkRequestManagerFactory.open("CreateLinksRunnable");
        createLinks(inputs, outputs);
      } finally {
        linkRequestManagerFactory.flush();
      }
    }

    public String getName() {
      return "CreateLinksRunnable";
    }
  }

  /**
   * Internal runnable for link group deletion
   */
  protected class RemoveLinksRunnable extends AbstractRunnable {

    private Collection<Long> inputs;
    private Collection<Long> outputs;

    protected RemoveLinksRunnable(Collection<Long> inputs, Collection<Long> outputs) {
      this.inputs = inputs;
      this.outputs = outputs;
    }

    /**
     * Mirrors CreateLinksRunnable: the session is opened and then flushed in finally around
     * removeLinks(inputs, outputs), whose own errors are only logged.
     */
    protected void doRun() {
      try {
        linkRequestManagerFactory.open("RemoveLinksRunnable");
        removeLinks(inputs, outputs);
      } finally {
        linkRequestManagerFactory.flush();
      }

    }

    public String getName() {
      return "RemoveLinksRunnable";
    }
  }

}
