/*
 * Configuration of GroupLink entries that can return every group link and cache ids filtered by a
 * RequestProcessingMode.
 */
package com.welvera.easy.services.link;

import com.welvera.easy.link.GroupLink;
import com.welvera.osgi.fw.utils.configtree.Configuration;
import com.welvera.utils.services.RequestProcessingMode;

import java.util.List;

public interface LinkConfiguration extends Configuration<GroupLink> {
    
    void cacheIds(RequestProcessingMode filterByType);
    
    List<GroupLink> getAll();
}
