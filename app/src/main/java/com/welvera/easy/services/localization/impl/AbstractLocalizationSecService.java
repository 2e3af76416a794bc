package com.welvera.easy.services.localization.impl;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.LocalizationChannel;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.channel.ChannelFilterBuilder;
import com.welvera.easy.services.localization.exception.LocalizationException;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;

@Component
public abstract class AbstractLocalizationSecService extends
		AbstractLocalizationService implements TimerListener {

	/**
	 * Delay handed to the timer on each restart of the blink cycle; one value serves every tick.
	 */
	private static final int TIMER_LAUNCH_TIME = 3000;
	private static final int ON = 1;
	private static final int OFF = 0;

	protected boolean physicalEffectIsOn = false;

	/**
	 * Reused on every tick. Looping over this copy keeps the iteration valid even if
	 * localizeChannel adds to or removes from channelsWithPhysicalEffect.
	 */
	protected final List<Channel> channelsToLocalizeThisTime = new ArrayList<Channel>();

	@Reference
	protected Timer timer;

	/**
	 * keeps track of the channels with physical effect on (that is the channels
	 * that blink)
	 * */
	protected SortedSet<Channel> channelsWithPhysicalEffect = new TreeSet<Channel>(
			new ChannelPhysicalEffectComparator());

	/**
	 * @see com.welvera.easy.services.localization.impl.AbstractLocalizationService#activate(org.osgi.service.component.ComponentContext)
	 */
	@Override
	@Activate
	protected void activate(ComponentContext context) {
		super.activate(context);
	}

	/**
	 * @see com.welvera.utils.events.impl.AbstractAsyncEventHandler#doHandleEvent(org.osgi.service.event.Event)
	 */
	public void doHandleEvent(Event event) {
		if (event != null) {
			// Every posted event reaches filterFrame, which decides whether the frame is handled
			// at all.
			L_Data_cEMI frame = (L_Data_cEMI) event.getProperty("frame");
			if (filterFrame(frame)) {
				byte[] dataLong = frame.getDataLong();
				if (dataLong != null) {
					int channelIndex = getChannelIndexFromFrameData(dataLong);
					// -1 means the frame data named no channel, so no event is posted.
					if (channelIndex != -1)
					{
						postEvent(channelIndex, frame.getSource(),
								"com/welvera/knxng/services/localizationitem/DETECTED");
					}
				}
			}
		}
	}

	/**
	 * localizes every channel with physical effect, toggles the physical effect
	 * state and restarts the timer
	 */
	public void timer(int timerId) {

		// An empty set skips the toggle, but the timer is still restarted below, so ticks keep
		// coming.
		if (!CollectionUtils.isNullOrEmpty(channelsWithPhysicalEffect)) {
			channelsToLocalizeThisTime.clear();
			channelsToLocalizeThisTime.addAll(channelsWithPhysicalEffect);
			for (Channel channel : channelsToLocalizeThisTime) {
				localizeChannel(channel);
			}
			// Flipped once, after the loop, so every channel in one tick sees the same state and
			// the next tick sees the opposite.
			physicalEffectIsOn = !physicalEffectIsOn;
		}
		// Re-armed at the end of every tick; once the timer is unbound, nothing re-arms it and the
		// cycle stops.
		startPhysicalEffectTimer();
	}

	protected abstract void localizeChannel(Channel channel);

	protected abstract int getChannelIndexFromFrameData(byte[] frameData);

	protected abstract boolean filterFrame(L_Data_cEMI frame);

	/**
	 * @return the data that will be written on the bus when localizing channel
	 *         with index 'index'
	 * */
	protected byte[] getData(Integer index) {
		if (physicalEffectIsOn) {
			// Only the low 8 bits of the index are kept, e.g. index 300 gives byte 44, followed by
			// 1 for on or 0 for off.
			return new byte[] { index.byteValue(), ON };
		} else {
			return new byte[] { index.byteValue(), OFF };
		}
	}

	/**
	 * starts the physical effect timer
	 * */
	protected void startPhysicalEffectTimer() {
		// The timer is null between unbind and a new bind; nothing is scheduled then.
		if (timer != null) {
			timer.addNotifyListener(this, 1,
					0, TIMER_LAUNCH_TIME,
					0);
		}
	}

	/**
	 * stops the physical effect timer
	 * */
	protected void stopPhysicalEffectTimer() {
		timer.removeListener(this, 0);

	}

	/**
	 * @return {@link List} of {@link Channel} that belong to the given product
	 *         (which are not {@link LocalizationChannel})
	 * */
	protected List<Channel> getChannels(Product product) {
		ChannelFilterBuilder channelFilterBuilder = new ChannelFilterBuilder()
				.withProductIds(Arrays.asList(product.getId())).withoutInstanceChannel(LocalizationChannel.class);
		return this.channelDao.getChannels(channelFilterBuilder.build());
	}

	/**
	 * sends a KNX physical effect ON for all the channels within the given
	 * product
	 * 
	 * @param product
	 *            product to start the physical effect on
	 * @throws {@link LocalizationException} if an error occurs
	 * */
	protected void startPhysicalEffectOfProduct(Product product)
			throws LocalizationException {
		List<Channel> channels = getChannels(product);
		for (Channel channel : channels) {
			// The first LocalizationException stops the loop, and the remaining channels are not
			// started.
			startEffect(channel, true);
		}

	}

	/**
	 * sends a KNX physical effect OFF for all the channels within the given
	 * product
	 * 
	 * @param product
	 *            product to stop the physical effect on
	 * @throws {@link LocalizationException} if an error occurs
	 * */
	protected void stopPhysicalEffectOfProduct(Product product)
			throws LocalizationException {
		List<Channel> channels = getChannels(product);
		for (Channel channel : channels) {
			stopEffect(channel, true);
		}
	}

	/**
	 * @param timer
	 *            the timer to set
	 */
	protected void bindTimer(Timer timer) {
		this.timer = timer;
	}

	/**
	 * @param timer
	 *            the timer to unset
	 */
	protected void unbindTimer(Timer timer) {
		// Clears the field only if the departing timer is the bound one, so a late unbind of an
		// older service keeps a newer binding.
		if (this.timer == timer) {
			this.timer = null;
		}
	}

}
