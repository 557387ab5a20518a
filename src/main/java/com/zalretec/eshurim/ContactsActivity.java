/*
 * Shows the application's contact list so the user can pick contacts to invite. It returns the
 * picked contacts to the calling screen. onCreate loads the list through doRefreshUsers, sets the
 * texts through UpdateLanguage, and attaches a search box that filters the shown list on every
 * keystroke. Selection lives in each TableUsers' selected flag, which UpdateTotalString counts,
 * CustomComparator sorts by and btnApprove_Click reads. Contacts are matched to the users in
 * m_pDBUsers by phone: readContactsContacts ticks those that match, and btnApprove_Click returns
 * only those that do not. The list and adapter must exist before any method that casts
 * getAdapter() to ArrayAdapter.
 */
package com.zalretec.eshurim;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eshurim.lite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContactsActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Static, so other classes can read it without an instance. It is true between onPause and the
	 * next onResume.
	 */
	public static Boolean mbInPause=false;
    
    private EshurimApp app;
    Intent data;
    
	private ProgressDialog progressItemsDialog = null;
	ArrayList aGroupIdByComboPositionArray= new ArrayList();
	
	private ListView listView=null;
	final Context context = this;
	
	private String m_strNewSendingText="";
	private long m_lTime=0;
	
	TableOwner m_pOwner=null;
	private EditText et=null;
	public AlertDialog mpUserAlertDialog=null;
	
	MyDatabaseHelper m_dbHelper=null;
	ArrayList<TableUsers> m_pContactsUsers=null;
	public ArrayList<TableUsers> m_pDBUsers=new ArrayList<TableUsers>();
	private ArrayList<TableUsers> m_pDisplayUsers=new ArrayList<TableUsers>();
	
	public ArrayList<TableUsers> m_pSearchUsers=new ArrayList<TableUsers>();
	
	public TableUsers mpSelectedUser=null;
	/**
	 * The "rtnCode" extra of the launching intent, 0 when absent. When it is positive, the back
	 * key hands it back as the result.
	 */
	private int m_iReturnResults=0;
	
	/**
	 * Guards readContactsContacts against re-entry while it rebuilds the list.
	 */
	private Boolean m_bInLoadinContacts = false;  
	
	ConnectionDetector m_cd;
	
	private boolean m_bSanding=false;
	
	private boolean m_bSelectAll = false;
	
	public boolean m_bIsRecord = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
    
		setContentView(R.layout.contactslist);
		
		app=(EshurimApp)getApplication();
		
		m_pOwner = app.getOwner();
		
		m_cd=new ConnectionDetector(getApplicationContext());
		 
		m_bInLoadinContacts = false; 

		data = this.getIntent(); 
		if (data != null)
		{
			m_iReturnResults = data.getIntExtra("rtnCode",0);
		}
		
		et = (EditText)findViewById(R.id.EditText01);
		listView = (ListView) findViewById(R.id.ListViewId);
		
		// Must follow the findViewById calls, because it sets an adapter on listView.
		doRefreshUsers();
		
		m_dbHelper = app.getDatabase(); 
 
		// Needs et assigned and the adapter set by doRefreshUsers, because it casts getAdapter()
		// when contacts exist.
		UpdateLanguage();
		
		// UpdateLanguage writes the notice as the search box's hint, so it runs no search and
		// leaves what the user typed.
		et.addTextChangedListener(new TextWatcher()
		{
	    	public void afterTextChanged(Editable s)  
	    	{
	    	}
	    	public void beforeTextChanged(CharSequence s, int start, int count, int after){}
 
	    	// The search text is trimmed and matched case-sensitively as a substring. For example,
	    	// " Dan " finds "Danny" and "Jordan" but not "dan". An empty box matches every user
	    	// with a non-null name. Each keystroke refills the same m_pSearchUsers list and sets a
	    	// new adapter over it.
	    	public void onTextChanged(CharSequence s, int start, int before, int count)  
	    	{
	    		 String strSearch = et.getText().toString().trim();
	    		 int textLenght = strSearch.length();

	    		 m_pSearchUsers.clear();
	    		 for(int i=0;i<m_pDisplayUsers.size();i++)
	    		 {
	    			 TableUsers pUser = m_pDisplayUsers.get(i);
	    			 {
	    				 String strContact = pUser.getName();
	    				 
	    				 if(strContact!=null && textLenght<=strContact.length())
	    				 {
		    				 if(strContact.contains(strSearch))
		    				 {
		    					 m_pSearchUsers.add(pUser);
		    				 }
	    				 }
	    			 }
	    		 }
	    		
	    		 listView.setAdapter(new ListContactItem(ContactsActivity.this,R.layout.contactsarraylist,m_pSearchUsers,app.getOwnerID(),app));
	    	}
	    });
	}
    
    @Override
	protected void onResume() 
	{
    	mbInPause = false;
		
		super.onResume();
	}
    
    @Override
    protected void onPause() 
    {
    	mbInPause = true;
    	super.onPause();
    }
    
	/**
	 * Created while the activity object is built, so messages run on the main thread's looper.
	 */
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// 121 asks for the texts to be refreshed
			if(msg.what==121)
			{ 
				UpdateLanguage();
			}
		}

	};
	
	BroadcastReceiver receiverUsers = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context arg0, Intent intent)
		{
		}
	};
	
	/**
	 * Rebuilds the shown list from the application's contacts. Each contact's selected flag is
	 * overwritten by whether its phone matches a user in m_pDBUsers. A non-zero iReadAll only sets
	 * m_bSelectAll to true.
	 */
	public void readContactsContacts(int iReadAll,boolean addNumbers)
	{
		// Does nothing while a load is running or before the contacts are loaded. An empty contact
		// list resets the guard and returns.
		if((!m_bInLoadinContacts)&&(m_pContactsUsers!=null))
		{
			m_bInLoadinContacts = true;
			
			if(m_pContactsUsers.size()==0)
			{
				m_bInLoadinContacts = false; 
				return;
			}
    		
    		InitUsers();
    			
    		m_bSelectAll = true;//select all
    		if(iReadAll==0)
    			m_bSelectAll = false;//unselect all
    				
	  		ArrayList<TableUsers> selectedUsers =new ArrayList<TableUsers>();
	    			
	    	int iSize = m_pDisplayUsers.size();
	  		for(int i=0;i<iSize;i++)
	  		{
	  			TableUsers pUser = m_pDisplayUsers.get(i);
	  			if(pUser!=null)
	  			{
	  				if(pUser.selected)
	  				{
	  					selectedUsers.add(pUser);
	  				}
	  			}
	  		}
	  		
	  		// A fresh list, so the shown list no longer shares its object with m_pContactsUsers.
	  		m_pDisplayUsers = new ArrayList<TableUsers>();
	  		
	  		//add all Users
	  		iSize = m_pContactsUsers.size();
		    if(iSize>0)
		    {
		    	for(int i = 0; i < iSize; i++)
				{
		    		TableUsers pUser = m_pContactsUsers.get(i);
		    		if(pUser!=null)
		    		{
						pUser.selected = IsUserChecked(pUser);
			  			m_pDisplayUsers.add(pUser);
		    		}
				}
   			}
		    selectedUsers.clear();
	    			
	  		//send message to buttons
			Message msgObj = Message.obtain();
			msgObj.what=121;
			// Posted rather than called, so UpdateLanguage runs after this method has set the
			// adapter below.
			messageHandler.sendMessage(msgObj);
	  		
	  			
	  		ListContactItem adap = new ListContactItem(ContactsActivity.this,
						R.layout.contactsarraylist,m_pDisplayUsers,app.getOwnerID(),app);
	
	  		listView.setAdapter(adap);
	    			
	  		// The sort happens after the adapter is attached. The notifyDataSetChanged call is
	  		// then what redraws the rows in the new order.
	  		Collections.sort(m_pDisplayUsers, new CustomComparator());
	  			
	  		ArrayAdapter aa = (ArrayAdapter)listView.getAdapter();
	  		aa.notifyDataSetChanged();
	   		
	   		m_bInLoadinContacts = false;
		}
	}
	
	public void btnTabLang_Click(View button) 
	{
		UpdateLanguage();
	}
	
	public void UpdateLanguage()
	{
		TextView tv = (TextView) findViewById(R.id.nameWarning1);
	    
	    TextView title = (TextView) findViewById(R.id.Logo_TitleMain);
	    title.setText(getResources().getString(R.string.invite_user_to_event));
	    
	    tv.setText(getResources().getString(R.string.ok));
	    et.setHint(getResources().getString(R.string.search_notice));
	    
	    UpdateTotalString();
	    
	    // The adapter cast happens only when contacts exist, which ensures doRefreshUsers has
	    // already set an ArrayAdapter.
	    if((m_pContactsUsers!=null)&&(m_pContactsUsers.size()>0))
	    {
  			Collections.sort(m_pDisplayUsers, new CustomComparator());
  			
  			ArrayAdapter aa = (ArrayAdapter)listView.getAdapter();
  			aa.notifyDataSetChanged();
		}
	}
	
	public void UpdateTotalString()
	{
		TextView nameWarning = (TextView) findViewById(R.id.nameWarning);
		
		// Counts across all contacts, not just the rows the search leaves visible. For example, 3
		// selected shows "3 contacts selected" in English, and 1 shows "One contact selected".
		int totalSelected = GetTotalAutomaticaly();

	    if(totalSelected==0)
		{
			if(EshurimApp.getLanguage().compareToIgnoreCase("he")==0)	
	    		nameWarning.setText("?? ?????? ???? ???");
		    else
		    	nameWarning.setText("No contacts selected");
		}
	    else
    	{
    		String strCountryText = String.valueOf(totalSelected);

    		if(EshurimApp.getLanguage().compareToIgnoreCase("he")==0)	
    		{
				if(totalSelected>1)
					nameWarning.setText(strCountryText+" ???? ??? ???????   ");
				else
					nameWarning.setText("??? ??? ??? ?????");
			}
		    else
	    	{
				if(totalSelected>1)
					nameWarning.setText(strCountryText+" contacts selected");
				else
					nameWarning.setText("One contact selected");
	    	}
    	}
	}
	
	/**
	 * Requires m_pContactsUsers to be loaded. Selected contacts whose phone matches a database
	 * user are skipped, and null fields are sent as "".
	 */
	public void btnApprove_Click(View button) 
	{
		ArrayList names=new ArrayList();
		ArrayList phones=new ArrayList();
		ArrayList pictures=new ArrayList();
		TableUsers pUser=null;
		
		int iSize = m_pContactsUsers.size();
	    if(iSize>0)
	    {  
	    	for(int i = 0; i < iSize; i++)
			{
	    		pUser = m_pContactsUsers.get(i);
	    		if(pUser.selected==true)
	    		{
		    		if(IsUser(pUser)<0)
		    		{
		    			String strName = pUser.getName();
		    			String strPhone = pUser.getPhone();
		    			if(strName==null) strName = "";
		    			names.add(strName);
		    			if(strPhone==null) strPhone = "";
		    			phones.add(strPhone);
		    			
		    			String strPicPath = pUser.getPicturePath();
		    			if(strPicPath==null) strPicPath = "";
		    			pictures.add(strPicPath);
		    		}
	    		}
			}
	    }
		
		Intent intent = new Intent();
		
		// The result carries the count under "contacts" and 1-based numbered keys. For example,
		// two new contacts give contacts=2, nameadd1, phoneadd1, picadd1, nameadd2, phoneadd2 and
		// picadd2.
		intent.putExtra("contacts", phones.size());
		
		if(phones.size()>0)
		{
			for(int j=0;j<phones.size();j++)
			{
				int contactNum = j+1;
				intent.putExtra("nameadd" + String.valueOf(contactNum), (String)names.get(j));
				intent.putExtra("phoneadd" + String.valueOf(contactNum), (String)phones.get(j));
				intent.putExtra("picadd" + String.valueOf(contactNum), (String)pictures.get(j));
			}
		}
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void btnStatus_Click(View imageButton)
	{ 

	}
	
	/**
	 * Shows err in a plain dialog titled msgTitle.
	 */
	void CatchError(String err, String msgTitle)
	{
	    Dialog dlg = new Dialog(this);
	    dlg.setTitle(msgTitle);
	    
	    TextView tv = new TextView(this);
	    tv.setText(err);
	    
	    dlg.setContentView(tv);
	    dlg.show(); 
	}
	
	public void doRefreshUsers() 
	{
		m_pContactsUsers   = app.getContactsUsers();
		
		// Same object, so sorting or changing the shown list also reorders m_pContactsUsers.
		m_pDisplayUsers=m_pContactsUsers;
		
		listView.setAdapter(new ListContactItem(ContactsActivity.this,R.layout.contactsarraylist,m_pDisplayUsers,app.getOwnerID(),app));
		Collections.sort(m_pDisplayUsers, new CustomComparator());
		ArrayAdapter aa = (ArrayAdapter)listView.getAdapter();
		aa.notifyDataSetChanged();
		
		m_bInLoadinContacts = false; 
		
	}
	
	public int GetTotalAutomaticaly()
	{
		int selected = 0;		
		if((m_pContactsUsers!=null)&&(m_pContactsUsers.size()>0))
		{
		    int iSize = m_pContactsUsers.size();
		    if(iSize>0)
		    {  
		    	for(int i = 0; i < iSize; i++)
				{  
		    		if(m_pContactsUsers.get(i).selected == true)
		    			selected++;
				}
		    }
		}
		
		return selected;
	}
	
	// orders selected users first, then users with a positive index, then by name
	public class CustomComparator implements Comparator<TableUsers>
	{
	    /**
	     * Builds a key from two 5-character prefixes and the name, then compares the keys. For
	     * example, a selected user with index 5 named "Ana" gives "____0____0Ana". An unselected
	     * user with index 0 named "Bob" gives "____1____1Bob", so "Ana" sorts first. Names compare
	     * case-sensitively, and a null name becomes the text "null".
	     */
	    public int compare(TableUsers obj1, TableUsers obj2)
	    {
	    	String strSelected = "____0";
			if(obj1.selected==false)
				strSelected = "____1";
			String strOwner ="____0";
			if(obj1.getIndex()<=0)
				strOwner ="____1";
			String fullName = strSelected+strOwner+obj1._user_name;
			
			strSelected = "____0";
			if(obj2.selected==false)
				strSelected = "____1";
			strOwner ="____0";
			if(obj2.getIndex()<=0)
				strOwner ="____1";
			String fullName2 = strSelected+strOwner+obj2._user_name;
			
			return fullName.compareTo(fullName2);
	    }
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	  public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without adding items, so the menu holds nothing.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem mi) 
	{ 
		mi.getItemId();
 
		return true; 
	}
	
	protected void DisplayHelp()
	{
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// With a positive rtnCode the code is passed back with RESULT_OK. Otherwise no result is
		// set, and the caller receives Android's default RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			if(m_iReturnResults>0)
			{
				Intent mainIntent = new Intent();
				mainIntent.putExtra("rtnCode", m_iReturnResults);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				setResult(RESULT_OK, mainIntent);
			}
			finish();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
	

	public void btnUser_Click(View view)//click on user
	{
	}
    
    // returns the index of the database user with the same phone, or -1
    public int IsUser(TableUsers pUser)
    {
    	// An empty phone never matches. The comparison ignores case, and the first match wins.
    	int ret = -1;
    	
    	String phone = pUser.getPhone();
    	
    	if((m_pDBUsers!=null)&&(m_pDBUsers.size()>0))
		{
			int iSize = m_pDBUsers.size();
			if(iSize>0)
			{  
				for(int j = 0; j < iSize; j++)
				{ 
					String strId  = phone;
					if((m_pDBUsers.get(j)!=null)&&(strId.length()>0))
					{
						if(strId.equalsIgnoreCase(m_pDBUsers.get(j).getPhone()))
						{
							ret = j;
							return ret;
						}
					}
				}
			}  
		}
    	
    	return ret;
    }
    
    /**
     * The same phone search as IsUser, reduced to whether any match exists.
     */
    public boolean IsUserChecked(TableUsers pUser)
    {
    	boolean ret = false;
    	
    	String phone = pUser.getPhone();
    	
    	if((m_pDBUsers!=null)&&(m_pDBUsers.size()>0))
		{
			int iSize = m_pDBUsers.size();
			if(iSize>0)
			{  
				for(int j = 0; j < iSize; j++)
				{ 
					String strId  = phone;
					if((m_pDBUsers.get(j)!=null)&&(strId.length()>0))
					{
						if(strId.equalsIgnoreCase(m_pDBUsers.get(j).getPhone()))
						{
							ret = true;
							return ret;
						}
					}
				}
			}  
		}
    	
    	return ret;
    }
 
    /**
     * Points the shown list back at the application's contacts, undoing any earlier rebuild.
     */
    public void InitUsers()
    {
    	m_pDisplayUsers = app.getContactsUsers();
    }
    
    
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
	{
	}
	
}
