package torn.bo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import torn.bo.util.BOUtils;

/**
 * The entities of a given collection (the FILTER property), in its order, less the
 * ones deleted; kept current on the container's events like a filtered perspective.
 */
public class CollectionPerspective extends FilteredPerspective {

  private Set source = new LinkedHashSet(); // keys of the collection


  public CollectionPerspective(EntityContainer container) {
    super(container, null);
  }


  public void setProperty(Property property, Object value) {
    if(property == FILTER) {
      source = new LinkedHashSet(BOUtils.keysOf((Collection) value));
      reload();
    }

    else {
      super.setProperty(property, value);
    }
  }


  Entity[] load() throws DBException {
    Entity[] found = getContainer().getAll(source);
    Map byKey = new HashMap();

    for(int i = 0; i < found.length; i++) {
      byKey.put(found[i].getKey(), found[i]);
    }

    List result = new ArrayList(found.length);

    for(Iterator i = source.iterator(); i.hasNext();) {
      Object entity = byKey.get(i.next());

      if(entity != null) {
        result.add(entity);
      }
    }

    return Helper.asEntityArray(result);
  }


  boolean fits(Entity entity) {
    return source.contains(entity.getKey());
  }

}
