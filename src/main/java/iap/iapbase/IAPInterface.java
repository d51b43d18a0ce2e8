/*
 * IAPBase calls these methods on the provider picked by a request's channel. IAPChannelTest shows
 * Init first, then Purchase, Finish and Refresh as the game asks for them.
 */
package iap.iapbase;

import android.content.Intent;

/**
 * A payment channel's provider, registered with IAPBase.Register and created by IAPBase.Init.
 */
public interface IAPInterface
{
	void Init();
	void Uninit();
	void SetUserInfo(String userInfo);
	void Refresh();
	void RequestRemoteProduct(String productids);
	void GetInfo(String info);
	void Purchase(String info);
	void Finish(String info);
	void OnActivityResult(int requestCode, int resultCode, Intent data);
}
