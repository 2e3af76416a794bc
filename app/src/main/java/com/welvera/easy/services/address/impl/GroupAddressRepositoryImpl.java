/*
 * Hands out and tracks group addresses. It keeps four repositories chosen by medium, product
 * profile and an ETS flag, plus one for supervision addresses, all in one list built by activate.
 * Generation picks a repository by those criteria, while initialization, release and removal pick
 * the first repository whose range contains the numeric address. Initialization has two phases:
 * addresses are first staged in each repository's init list, then every repository initializes
 * from its own list. ExtendedGroupAddress instances, which carry a serial number, are never staged
 * or freed. Methods that change repository state are synchronized on this instance.
 */
package com.welvera.easy.services.address.impl;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.GroupAddressConstants;
import com.welvera.easy.address.GroupAddressRepository;
import com.welvera.easy.address.TypeGroupAddress;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.link.Link;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GroupAddressRepository: manages Group Addresses, implements all Group Address related methods from
 * {@link GroupAddressRepository}.
 */
@Service(GroupAddressRepository.class)
@Component
public class GroupAddressRepositoryImpl implements GroupAddressRepository {

    /**
     * Order matters: lookups scan this list from the start and return the first match, so the four
     * specific repositories added in activate are checked before the supervision one.
     */
    protected List<GenericGroupAddressRepository> groupAddressRepositories = new ArrayList<GenericGroupAddressRepository>();
    /**
     * The same object is also in groupAddressRepositories; this handle lets supervision generation
     * and range checks skip the list search. It stays null until activate runs.
     */
    protected GenericGroupAddressRepository supervisionGroupAddressRepository;
    
    /**
     * Used only by isInAutoLinksRange; it is not given to any repository, so nothing is allocated
     * from it here.
     */
    private Range<Integer> autoLinksRange = new Range<Integer>(0xF000, 0xF0FF);
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Activate
    protected void activate() {
        // Each range gets its own ContinuousTreeSetWithRange, so the five repositories track their
        // allocated addresses independently.
        Range<Integer> rangeTPETS = new Range<Integer>(GroupAddressConstants.LOWER_BOUND_TP_ETS_MODE, GroupAddressConstants.UPPER_BOUND_TP_ETS_MODE);
        Range<Integer> rangeTPEASY = new Range<Integer>(GroupAddressConstants.LOWER_BOUND_TP_EASY_MODE, GroupAddressConstants.UPPER_BOUND_TP_EASY_MODE);
        Range<Integer> rangeRFFECETS = new Range<Integer>(GroupAddressConstants.LOWER_BOUND_RF_ETS_MODE, GroupAddressConstants.UPPER_BOUND_RF_ETS_MODE);
        Range<Integer> rangeRFFECEASY = new Range<Integer>(GroupAddressConstants.LOWER_BOUND_RF_EASY_MODE, GroupAddressConstants.UPPER_BOUND_RF_EASY_MODE);

        // The TP repositories get a null product profile while the RF ones are tied to FEC; the
        // boolean is true for the ETS ranges and false for the easy ones, and isMatching compares
        // it in getSpecificGroupAddressRepo.
        groupAddressRepositories.add(new SpecificGroupAddressRepository(MediaType.TP, null, true, new ContinuousTreeSetWithRange(rangeTPETS)));
        groupAddressRepositories.add(new SpecificGroupAddressRepository(MediaType.TP, null, false, new ContinuousTreeSetWithRange(rangeTPEASY)));
        groupAddressRepositories.add(new SpecificGroupAddressRepository(MediaType.RF, ProductProfile.FEC, true, new ContinuousTreeSetWithRange(rangeRFFECETS)));
        groupAddressRepositories.add(new SpecificGroupAddressRepository(MediaType.RF, ProductProfile.FEC, false, new ContinuousTreeSetWithRange(rangeRFFECEASY)));

        // Called last, so the supervision repository sits at the end of the list and is searched
        // after the specific ones.
        buildSupervisionGroupAddressRepository();
    }

    /**
     * Construit la plage d'adresse de groupe de supervision
     */
    private void buildSupervisionGroupAddressRepository() {
        Range<Integer> rangeSupervision = new Range<Integer>(GroupAddressConstants.LOWER_BOUND_SUPERVISION, GroupAddressConstants.UPPER_BOUND_SUPERVISION);
        supervisionGroupAddressRepository = new GenericGroupAddressRepository(new ContinuousTreeSetWithRange(rangeSupervision));
        groupAddressRepositories.add(supervisionGroupAddressRepository);
    }

    @Deactivate
    protected void deactivate() {
        // Empties every repository but leaves them all in the list.
        clear();
    }

    /**
     * Returns the live list itself, not a copy, so a caller's changes affect the lookups here.
     */
    public List<GenericGroupAddressRepository> getGroupAddressRepositories() {
        return groupAddressRepositories;
    }
    
    @Override
    public synchronized void clear() {
        // Both the allocated set and the staged init list are emptied, so a later initialize
        // starts from nothing.
        for (GenericGroupAddressRepository groupAddressRepo : groupAddressRepositories) {
            groupAddressRepo.clear();
            groupAddressRepo.clearInitList();
        }
    }

    @Override
    public synchronized GroupAddress generateAddress(MediaType mediaType, ProductProfile productProfile, Integer dataPointOffset, SerialNumber serialNumber) throws AddressingException {
        // Both arguments are required, even when dataPointOffset makes the repository lookup
        // unnecessary.
        if (mediaType != null && productProfile != null) {
            Integer generatedAddress = null;
            // isInstallationInETSMode returns false, so only the two non-ETS repositories can be
            // selected below.
            boolean isInstallationInETSMode = isInstallationInETSMode();
            if (dataPointOffset != null) {
                // With an offset the address is computed, not allocated: offset 5 gives 1029. No
                // repository records it, so the same offset always yields the same address.
                generatedAddress = dataPointOffset + 1024;
            } else {
                SpecificGroupAddressRepository specificGroupAddressRepository = getSpecificGroupAddressRepo(mediaType, productProfile, isInstallationInETSMode);
                if (specificGroupAddressRepository == null) {
                    throw new AddressingException("No group address range for this MediaType and ProductProfile.",
                            AddressingExceptionCode.UNKNOWN_ERROR);
                }
                // A null result from the repository is reported as NO_FREE_ADDRESS just below.
                generatedAddress = specificGroupAddressRepository.generateNewAddress();
            }
            if (generatedAddress == null) {
                throw new AddressingException("Could not find an unused address.", AddressingExceptionCode.NO_FREE_ADDRESS);
            }
            // A serial number makes the result an ExtendedGroupAddress, which initialize, remove
            // and releaseGroupAddresses all skip later.
            if (serialNumber != null) {
                return new ExtendedGroupAddress(generatedAddress, serialNumber);
            } else {
                return new GroupAddress(generatedAddress);
            }

        } else {
            throw new AddressingException("Cannot get a new address from a null MediaType or ProductProfile.",
                    AddressingExceptionCode.UNKNOWN_ERROR);
        }
    }

    /**
     * Indique si l'installation est en mode ETS
     * @return toujours false
     */
    private boolean isInstallationInETSMode() {
    	return false;
    }
    
    /**
     * Cherche la SpecificAddressRepository correspondant au media, profil
     *
     * @param mediaType le media
     * @param productProfile le profil produit
     * @param isInstallationInETSMode true si l'installation est en mode ETS
     * @return la SpecificGroupAddressRepository correspondante, null sinon
     */
    private SpecificGroupAddressRepository getSpecificGroupAddressRepo(MediaType mediaType, ProductProfile productProfile, boolean isInstallationInETSMode) {
        // Returns the first SpecificGroupAddressRepository whose isMatching accepts the three
        // values; the instanceof test skips the plain supervision repository.
        for (GenericGroupAddressRepository genericGroupAddressRepo : groupAddressRepositories) {
            if (genericGroupAddressRepo instanceof SpecificGroupAddressRepository) {
                SpecificGroupAddressRepository specificGroupAddressRepository = (SpecificGroupAddressRepository) genericGroupAddressRepo;
                if (specificGroupAddressRepository.isMatching(mediaType, productProfile, isInstallationInETSMode)) {
                    return specificGroupAddressRepository;
                }
            }
        }
        return null;
    }

    @Override
    public synchronized void initialize(Collection<GroupAddress> addresses, boolean clearRepository) {
        // A null or empty collection returns before anything is cleared, so initialize(empty,
        // true) leaves every repository untouched.
        if (CollectionUtils.isNullOrEmpty(addresses)) {
            return;
        }
        if (clearRepository) {
            // Dropping the staged lists first keeps addresses from an earlier call out of this
            // round.
            clearInitListInGroupAddressRepositories();
        }
        for (GroupAddress groupAddress : addresses) {
            initializeGroupAddress(groupAddress);
        }
        // Runs only after all addresses are staged, so each repository initializes once from its
        // complete list.
        initGroupAddressRepositories(clearRepository);
    }

    /**
     * Initialisation d'une adresse de groupe
     *
     * @param groupAddress adresse de groupe à initialiser
     */
    protected void initializeGroupAddress(GroupAddress groupAddress) {
        // Null and extended addresses are skipped, and an address outside every range is dropped
        // without a log entry.
        if (isReleasable(groupAddress)) {
            int address = groupAddress.getAddress();
            GenericGroupAddressRepository groupAddressRepo = getGroupAddressRepository(address);

            if (groupAddressRepo != null) {
                groupAddressRepo.addToInitList(address);
            }
        }
    }

    /**
     * Nettoyage de la liste des adresses de groupe émis par les modèles pour l'initialisation
     *
     */
    private void clearInitListInGroupAddressRepositories() {
        for (GenericGroupAddressRepository groupAddressRepo : groupAddressRepositories) {
            groupAddressRepo.clearInitList();
        }
    }

    /**
     * Initialisation des plages d'adresses de groupe à partir des adresses de groupe émises par les modèles
     *
     * @param clearRepository true pour vider les plages avant l'initialisation
     */
    private void initGroupAddressRepositories(boolean clearRepository) {
        for (GenericGroupAddressRepository groupAddressRepo : groupAddressRepositories) {
            groupAddressRepo.initialize(clearRepository);
        }
    }

    /**
     * Renvoie le repository des adresses de groupe correspondant à l'adresse
     *
     * @param groupAddress l'adresse de groupe souhaitée
     * @return l'objet qui correspond au bon range d'adressage de groupes, null sinon
     */
    private GenericGroupAddressRepository getGroupAddressRepository(int groupAddress) {
        // First match wins, so if two ranges overlapped, the repository added earlier in activate
        // would own the address; repositories with a null range are passed over.
        for (GenericGroupAddressRepository groupAddressRepo : groupAddressRepositories) {
            Range<Integer> range = groupAddressRepo.getRange();
            if (range != null && range.contains(groupAddress)) {
                return groupAddressRepo;
            }
        }
        return null;
    }

    public synchronized void remove(Link link) {
        if (link == null) {
            logger.error("Cannot remove a null link.");
            return;
        }
        // Both ends of the link are handled; a null end logs an error without stopping the other
        // one.
        remove(link.getInputGroupAddress());
        remove(link.getOutputGroupAddress());
    }

    private void remove(GroupAddress address) {
        if (address == null) {
            logger.error("Cannot remove a null address.");
            return;
        }
        // Extended addresses are not tracked by any repository, so there is nothing to free for
        // them; an address no range owns is skipped with no log entry, unlike in
        // releaseGroupAddress.
        if (!(address instanceof ExtendedGroupAddress)) {
            int addressInt = address.getAddress();
            GenericGroupAddressRepository groupAddressRepository = getGroupAddressRepository(addressInt);
            if (groupAddressRepository != null) {
                groupAddressRepository.remove(addressInt);
            }
        }
    }

    public boolean isGroupAddressEmpty() {
        boolean isEmpty = true;
        // Logical AND over every repository: the result is true only when all sets are empty, and
        // also true for an empty list.
        for (GenericGroupAddressRepository groupAddressRepo : groupAddressRepositories) {
            isEmpty &= groupAddressRepo.getContinuousTreeSetWithRange().isEmpty();
        }
        return isEmpty;
    }

    @Override
    public synchronized GroupAddress generateSupervisionGroupAddress() throws AddressingException {
        // Needs activate to have built the supervision repository before this is called.
        Integer generatedAddress = supervisionGroupAddressRepository.generateNewAddress();
        if (generatedAddress == null) {
            throw new AddressingException("Could not find an unused address.", AddressingExceptionCode.NO_FREE_ADDRESS);
        }
        // Tagged SUPERVISION, unlike the addresses returned by generateAddress.
        return new GroupAddress(generatedAddress, TypeGroupAddress.SUPERVISION);
    }

    @Override
    public boolean isASupervisionGroupAddress(GroupAddress groupAddress) {
        // Each guard makes the answer false instead of failing, for example before activate has
        // run.
        if (groupAddress != null
                && supervisionGroupAddressRepository != null
                && supervisionGroupAddressRepository.getContinuousTreeSetWithRange() != null
                && supervisionGroupAddressRepository.getContinuousTreeSetWithRange().getRange() != null) {
            // Tests range membership only, not whether the address was actually handed out.
            return supervisionGroupAddressRepository.getContinuousTreeSetWithRange().getRange().contains(groupAddress.getAddress());
        }
        return false;
    }

    /**
     * Libère une adresse de groupe
     *
     * @param groupAddress l'adresse de groupe à libérer
     */
    private void releaseGroupAddress(GroupAddress groupAddress) {
        if (isReleasable(groupAddress)) {
            GenericGroupAddressRepository repo = getGroupAddressRepository(groupAddress.getAddress());
            if (repo != null) {
                repo.remove(groupAddress.getAddress());
            } else {
                // An address outside every range is only logged at info level; release goes on
                // with the next one.
                logger.info("No group address repository found for address " + groupAddress.toString());
            }
        }
    }

    /**
     * Permet de déterminer si une adresse de groupe peut être libérée
     *
     * @param groupAddress l'adresse de groupe
     * @return true si cette adresse de groupe peut être libérée
     */
    private boolean isReleasable(GroupAddress groupAddress) {
        return (groupAddress != null && !(groupAddress instanceof ExtendedGroupAddress));
    }

    @Override
    public synchronized void releaseGroupAddresses(GroupAddress... groupAddresses) {
        // Null or empty varargs do nothing; null elements inside are skipped by isReleasable.
        if (groupAddresses != null && groupAddresses.length > 0) {
            for (GroupAddress groupAddress : groupAddresses) {
                releaseGroupAddress(groupAddress);
            }
        }
    }

    @Override
    public boolean isInAutoLinksRange(GroupAddress groupAddress) {
        // groupAddress must be non-null; the check uses no repository and ignores whether the
        // address is allocated.
        return autoLinksRange.contains(groupAddress.getAddress());
    }
}
