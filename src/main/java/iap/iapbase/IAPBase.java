/*
 * Routes in-app purchase calls to IAPInterface implementations keyed by channel id and passes
 * their results to a single listener. Classes are registered by id, then Init creates one instance
 * of each by reflection and calls its Init. Refresh, user info, product requests and activity
 * results go to every instance, while GetInfo, Purchase and Finish pick one instance from the
 * "channel" field of a JSON string. Results come back through the On* methods, which do nothing
 * until a listener is set.
 */
package iap.iapbase;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONObject;

public class IAPBase
{
	private static IAPBase s_instance;
	
	private Activity m_currentActivity;
	public Activity CurrentActivity() { return m_currentActivity; }
	public void SetCurrentActivity(Activity activity) { m_currentActivity = activity; }
	
	private IAPBaseListener m_listener;
	
	private HashMap<String, Class> m_classes = new HashMap<String, Class>();
	/**
	 * Always writes into the singleton's map, even when called on some other IAPBase object.
	 */
	public void Register(String appid, Class cls)
	{
		Instance().m_classes.put(appid, cls);
	}
	
	private HashMap<String, IAPInterface> m_instances = new HashMap<String, IAPInterface>();
	/**
	 * Only classes registered before this call get instances. A class that cannot be created or
	 * cast is skipped without any report.
	 */
	public void Init()
	{
		for (String appid : m_classes.keySet())
		{
			try
			{
				Class<?> cls = m_classes.get(appid);
				IAPInterface instance = (IAPInterface)cls.newInstance();
				if (instance != null)
				{
                	// The instance is stored before its Init runs, so it stays in the map even if
                	// Init throws.
                	m_instances.put(appid, instance);
                	instance.Init();
                }
			}
			catch (Exception e)
			{
			}
		}
	}
	public void Uninit()
	{
		
		for (IAPInterface instance : m_instances.values())
		{
			instance.Uninit();
		}
		
		// Registered classes are kept, so a later Init builds fresh instances.
		m_instances.clear();
	}
	
	private String worldId = "";
    public String getWorldId() {
    	return worldId;
    }
    
    public void setWorldId(String worldId) {
    	this.worldId = worldId;
    }
	
	public void SetUserInfo(String userInfo)
	{
		for (IAPInterface instance : m_instances.values())
		{
			instance.SetUserInfo(userInfo);
		}
	}
	
	public void Refresh()
	{
		for (IAPInterface instance : m_instances.values())
		{
			instance.Refresh();
		}
	}
	
	public void RequestRemoteProduct(String productids)
	{
		for (IAPInterface instance : m_instances.values())
		{
			instance.RequestRemoteProduct(productids);
		}
	}
	
	public void GetInfo(String info)
	{
		IAPInterface instance = DeduceInstance(info);
		if (instance != null)
		{
			instance.GetInfo(info);
		}
	}
	
	public IAPInterface GetInstance(String channel)
	{
		try
		{
			return m_instances.get(channel);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * For {"channel":"x"} this returns the instance registered as "x". Text that is not JSON, has
	 * no "channel" string, or names an unknown channel gives null.
	 */
	private IAPInterface DeduceInstance(String info)
	{
		String channel;
		try
		{
			JSONObject json = new JSONObject(info);
			channel = json.getString("channel");
			return GetInstance(channel);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public void Purchase(String info)
	{
		IAPInterface instance = DeduceInstance(info);
		if (instance != null)
    	{
    		instance.Purchase(info);
    	}
    	else
    	{
    		// An empty string is passed, so the listener gets no reason text.
    		OnPurchaseFailed("");
    	}
	}
	
	public void Finish(String info)
	{
		IAPInterface instance = DeduceInstance(info);
		if (instance != null)
    	{
    		instance.Finish(info);
    	}
	}
	
	public void OnActivityResult(int requestCode, int resultCode, Intent data)
	{
		for (IAPInterface instance : m_instances.values())
		{
			instance.OnActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void SetListener(IAPBaseListener listener)
	{
		m_listener = listener;
	}
	
	public void OnRemoteProduct(String info)
	{
		if (m_listener != null)
		{
			m_listener.OnRemoteProduct(info);
		}
	}
	
	public void OnRemoteProductFailed(String info)
	{
		if (m_listener != null)
		{
			m_listener.OnRemoteProductFailed(info);
		}
	}
	
	public void OnPurchase(String info)
	{
		if (m_listener != null)
		{
			m_listener.OnPurchase(info);
		}
	}
	
	public void OnPurchaseFailed(String info)
	{
		if (m_listener != null)
		{
			m_listener.OnPurchaseFailed(info);
		}
	}
	
	public void OnGetInfo(String info)
	{
		if (m_listener != null)
		{
			m_listener.OnGetInfo(info);
		}
	}

	/**
	 * Created on the first call, then shared by every caller.
	 */
	public static IAPBase Instance()
	{
		if (s_instance == null)
		{
			s_instance = new IAPBase();
		}
		
		return s_instance;
	}
	
	/**
	 * For "timeout" this returns {"reason":"timeout"}; null gives an empty string.
	 */
	public String BuildFailedReaseon(String reason)
	{
		if (reason != null)
		{
			HashMap<String, String> json_map = new HashMap<String, String>();
			json_map.put("reason", reason);
			Gson gson = new Gson();
			return gson.toJson(json_map);
		}
		else
		{
			return "";
		}
	}
}
