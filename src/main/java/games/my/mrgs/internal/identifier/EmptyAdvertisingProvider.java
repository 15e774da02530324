/*
 * Provider that yields no identifier: every id accessor returns null and isAvailable returns
 * false, so OpenUdidManager moves on to its next source.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

public final class EmptyAdvertisingProvider
  implements AdvertisingIdentifierSource
{
  /**
   * One shared info instance, returned by every getAdvertisingInfo call whatever the context.
   */
  private final AdvertisingIdentifierSource.AdvertisingInfo info = new AdvertisingIdentifierSource.AdvertisingInfo()
  {
    @Override
    public String getId()
    {
      return null;
    }
    
    @Override
    public boolean isLimitAdTrackingEnabled()
    {
      return true;
    }
  };
  
  public EmptyAdvertisingProvider() {}
  
  @Override
  public AdvertisingIdentifierSource.AdvertisingInfo getAdvertisingInfo(Context context)
  {
    return info;
  }
  
  @Override
  public boolean isAvailable()
  {
    return false;
  }
  
  @Override
  public boolean isAdTrackingLimited(Context context)
  {
    return false;
  }
  
  @Override
  public String getId()
  {
    return null;
  }
}
