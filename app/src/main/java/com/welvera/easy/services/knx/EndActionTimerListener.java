package com.welvera.easy.services.knx;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.IndividualAddressConstants;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.localization.LocalizationService;
import com.welvera.easy.services.localization.exception.LocalizationException;
import com.zalnoren.util.timer.TimerListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TimerListener that, when its timer fires, stops the localization mode of the product
 * through its individual localization {@link GroupAddress}.
 *
 */
public class EndActionTimerListener implements TimerListener{
	
	private final int id ;
	private final Product product ;
	private Logger logger = LoggerFactory.getLogger(this.getClass()) ;
	private LocalizationService localizationService ;
	private boolean isStarted = false ;
	
	/**
	 * Constructor.
	 * 
	 * @param id
	 * 			an Integer representing the timer listener id.
	 * 
	 * @param product
	 * 			the {@link Product} whose localization mode is stopped.
	 * 
	 * @param localizationService
	 * 			the {@link LocalizationService} to use.
	 */
	public EndActionTimerListener(int id, Product product, LocalizationService localizationService) {
		// Both are used only when the timer fires, so nulls are rejected here instead of failing
		// later on the timer thread.
		if(product == null || localizationService == null)
			throw new IllegalArgumentException("the parameters can not be null") ;
		 
		this.id = id ;
		this.product = product ;
		this.localizationService = localizationService ;
	}
	
	@Override
	public void timer(int listenerId){
		logger.debug("Timer launched " + listenerId + " id is " + id) ;
		
		// Calls with any other listener id are ignored.
		if(listenerId == id){
			// The same monitor as the synchronized isStarted(), so a reader sees the flag once the
			// stop has finished.
			synchronized(this){
			try {
				localizationService.stopLocalizationMode(getLocalizationModeIndividualGroupAddress(product));
				// Becomes true only after stopLocalizationMode returns normally. On
				// LocalizationException the flag keeps its previous value.
				setStarted(true) ;
			} catch(LocalizationException e) {
				logger.error("failed to stop localization service on the product", e);
			}
		}
		}
	}
	
	/**
	 * Gets the single individual {@link GroupAddress} used in a {@link Product}'s individual Localization mode
	 * 
	 * @param product
	 * 				a {@link Product} , the product to get the GroupAddress
	 * 
	 * @return GroupAddress
	 * 				the individual GroupAddress
	 */
	private GroupAddress getLocalizationModeIndividualGroupAddress(Product product) {
		
		// offset that maps the product's individual address onto its localization group address
		int gap = 49409 
				- IndividualAddressConstants.LOWER_BOUND_TP;
		
		// Result is the individual address plus gap; an address equal to LOWER_BOUND_TP gives
		// 49409.
		return new  GroupAddress(product.getIndividualAddress().getAddress() + gap);
	}
	
	/**
	 * Gets the EndActionTimerListener id.
	 * 
	 * @return int
	 * 			the int representing the EndActionTimerListener id.
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * Sets the EndActionTimerListener as started
	 * 
	 * @param isStarted
	 * 			A boolean representing if the ActionTimerListener action has started
	 */
	public void setStarted(boolean isStarted) {
		this.isStarted = isStarted;
	}

	/**
	 * Gets if the EndActionTimerListener action has started.
	 * 
	 * @return boolean
	 * 			the boolean representing if the EndActionTimerListener has started the action.
	 */
	public synchronized boolean isStarted() {
		return isStarted;
	}
}
