/*
 * Each callback takes one opaque info string, which IAPHelper forwards to the game unchanged.
 */
package iap.iapbase;

/**
 * Receives the providers' events through IAPBase.
 */
public interface IAPBaseListener
{
	void OnRemoteProduct(String info);
	void OnRemoteProductFailed(String info);
	void OnPurchase(String info);
	void OnPurchaseFailed(String info);
	void OnGetInfo(String info);
}
