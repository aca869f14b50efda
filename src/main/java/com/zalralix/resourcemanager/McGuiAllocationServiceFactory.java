package com.zalralix.resourcemanager;

import com.zalralix.util.McOpt;
import com.zalralix.util.MiOpt;

public class McGuiAllocationServiceFactory {

	/**
	 * Created lazily on first use; creating it also schedules the idle eviction timer.
	 */
	private static MiOpt<MiGuiResourceAllocator> allocationService = McOpt.none();

	//singleton by way of non thread-safe MiOpt, should be fine since this is hopefully only ever called from UI thread
	public static MiGuiResourceAllocator getAllocationService() {
		if (allocationService.isNone()) {
			allocationService = McOpt.opt(new McGuiAllocationService());
		}
		return allocationService.get();
	}

}
