package torn.bo.event;

import java.util.EventListener;

/**
 * Rozhranie posluchajuce zmeny v entity holderoch.
 */
public interface EntityHolderListener extends EventListener {

  void fieldsChanged(EntityHolderEvent changeEvent);

  void contentChanged(EntityHolderEvent changeEvent);

}
