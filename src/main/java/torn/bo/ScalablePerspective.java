/*
 * Contract for capping how many items are visible and for reporting how many are available.
 */
package torn.bo;

public interface ScalablePerspective {

  void setAsynchronousLoadThreshold(int threshold);

  void setDefaultMaxVisibleItemCount(int defaultMaxVisibleItemCount);

  void setMaxVisibleItemCount(int increment);

  int getMaxVisibleItemCount();

  int getAvailableItemCount();
}
