/*
 * Lets the user switch keyword alerts on or off and manage up to 10 alert keywords. Keywords are
 * kept as one comma-joined string under PREF_ALIM_KEYWORD, and the toggle is kept as "on" or "off"
 * under PREF_ALIM_KEYWORD_TOGGLE. onCreate builds the views, applies the title font, restores the
 * toggle (which also sets input and adapter editability), then loads the stored keywords into
 * KeywordAdapter. Typed text is checked as it changes for special characters and the 15-character
 * limit, and again by validateKeyword when the add button or the keyboard's done action is used.
 * addKeyword and removeKeyword rewrite the stored string and then reload the adapter's items from
 * it.
 */
package com.quavalio.powerapp.dnddl214;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavalio.powerapp.dnddl214.adapter.KeywordAdapter;
import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.FontUtils;
import com.quavalio.powerapp.http.util.PrefStore;

import java.util.ArrayList;

/**
 * 알림키워드 화면 구성
 */
public class KeywordActivity extends Activity implements View.OnClickListener{

    // 사용할 View변수들 선언
    private Context context;											// Context
    private TextView closeButton;										// 닫기
    private ImageView toggleButton;										// on-off 토글버튼
    private TextView keywordCountText;									// 키워드 수
    private EditText keywordInput;										// 키워드 입력창
    private TextView addButton;											// 추가
    private ListView keywordList;										// 키워드 리스트
    private KeywordAdapter keywordAdapter;								// 키워드 어댑터
    private PrefStore prefs;											// 프리퍼런스
    /**
     * Mirrors the toggle; it controls whether the input field is enabled, whether the adapter is
     * editable, and whether the add button works.
     */
    private boolean alimOn = false;										// 알림키워드 상태값
    /**
     * Initial list handed to the adapter in initViews; later updates go through setItems with
     * lists reloaded from preferences.
     */
    private ArrayList<String> keywords = new ArrayList<String>();		// 등록된 키워드 리스트를 담는 리스트
    
    /**
     * Shared by both warning dialogs; each new warning replaces the message and listener.
     */
    private boolean warningShow = false;		//에러창 출력 상태값
    private Dialog warningDialog = null;		//에러창
    private String warningMessage = null;		//에러메세지
    private JsResult result = null;             //얼럿창 속성값
    private View.OnClickListener warningClickListener = null;
    /**
     * Set once the input reaches 15 characters so the length notice shows only once, until the
     * text drops below 15 again.
     */
    private boolean kewordMax = false;

    /**
     * 키워드 입력창 Enabled상태 변경
     * @param enable Enabled상태
     */
    private void setInputEnabled(boolean enable)
    {
        // All three flags are changed together so a disabled field can be neither tapped nor
        // focused.
        keywordInput.setFocusable(enable);
        keywordInput.setClickable(enable);
        keywordInput.setFocusableInTouchMode(enable);
    } // setInputEnabled()

    /**
     * Compares each character with the list below and stops at the first match, so one call shows
     * at most one dialog. The dialog's OK button rewrites the input with disallowed characters and
     * spaces removed; for example, "ab c" becomes "abc".
     */
    private void checkSpecialCharacters(final String text) {
        //특수문자 모드
        String[] keywordTypeArr = {" " , "." , "?" , "/" , "~" , "!" , "@" , "#" , "$" , "%" , "^" , "&" , "*" , "(" , ")" , "_" , "+" , "-" , "=" , "|" , "}" , "]", "{", "[", "\"", "'", ":", ";", "<", ",", ">", ".", "?", "/" };
        int strType = keywordTypeArr.length;
        int ssLen = text.length();
    	
    	for (int i = 0; i < ssLen; i++) 
    	{
            String strTemp = String.valueOf(text.charAt(i));
            for (int j = 0; j < strType; j++) 
        	{
            	if( strTemp.equals(keywordTypeArr[j]) )
            	{
            		//얼럿창 리스너
            		warningClickListener = new View.OnClickListener(){
            			@Override
            			public void onClick(View v) {
            				switch (v.getId()){
            					case R.id.commonAlertDialog_okLayout: {
                                    //특수문자 제거
                                    String filtered = text.replaceAll("[^가-\uD7A3xfe0-9a-zA-Z\\s]", "");

                                    // 공백 제거
                                    filtered = filtered.replace(" ", "");
                                    filtered = filtered.trim();

                                    keywordInput.setText(filtered);
                                    // Moves the cursor to the end of the rewritten text.
                                    keywordInput.setSelection(keywordInput.length());
            					
            						AppUtils.dismissAlertDialog();
            						warningShow = false;
            						break;
            					}
            				}
            			}
                    };
                    
            		warningMessage = AppUtils.getLocalizedString(context, R.string.nonIncludeSpecialCh_txt) ;
                    warningDialog = AppUtils.showAlertDialog(context, warningMessage, warningClickListener, true);

                    warningDialog.show();
                    warningShow = true;
                    
                    return;
            	}//if
        	}//for
	    }//for
    }//checkSpecialCharacters

    // 정의한 변수들의 view와 이벤트리스너를 할당해주는 메소드, onCreate에서 실행
    private void initViews() {
        TextView tv_tmp = (TextView)findViewById(R.id.keywordActivity_title);
        tv_tmp.setText(AppUtils.getLocalizedString(context, R.string.keyword_txt));

        tv_tmp = (TextView)findViewById(R.id.keywordActivity_notiSetting);
        tv_tmp.setText(AppUtils.getLocalizedString(context, R.string.keywordActivity_notiSettingTxt));

        tv_tmp = (TextView)findViewById(R.id.keywordActivity_saveKeyword);
        tv_tmp.setText(AppUtils.getLocalizedString(context, R.string.saveKeyword_txt));

        tv_tmp =(TextView)findViewById(R.id.keywordActivity_etInputKeyword);
        tv_tmp.setHint(AppUtils.getLocalizedString(context, R.string.wantKeyword_txt));

        closeButton = (TextView)findViewById(R.id.keywordActivity_tvClose);
        closeButton.setOnClickListener(this);
        toggleButton = (ImageView)findViewById(R.id.keywordActivity_btnOnOffToggle);
        toggleButton.setOnClickListener(this);
        keywordCountText = (TextView)findViewById(R.id.keywordActivity_tvKeywordNum);
        keywordInput = (EditText)findViewById(R.id.keywordActivity_etInputKeyword);
        keywordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, including the text set by the warning dialog and the empty
                // text set after a keyword is added.
                checkSpecialCharacters(s.toString());                

                if( s.length() < 15 )
                	kewordMax = false;
                
                // The notice appears only when the length equals exactly 15 and has not already
                // been shown.
                if( s.length() == 15 && !kewordMax )
                {
                	kewordMax = true;
                	//얼럿창 리스너
            		warningClickListener = new View.OnClickListener(){
            			@Override
            			public void onClick(View v) {
            				switch (v.getId()){
            					case R.id.commonAlertDialog_okLayout: {
            						AppUtils.dismissAlertDialog();
            						warningShow = false;
            						break;
            					}
            				}
            			}
                    };
                	
                	warningMessage = "한글,영문,숫자 포함 최대 입력가능 글자는 " + String.valueOf(15) + " 자 입니다.";
                	warningDialog = AppUtils.showAlertDialog(context, warningMessage, warningClickListener, true);
                    
                    warningDialog.show();
                    warningShow = true;
                }//if
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The done action runs the same validate, add and hide sequence as the add button;
				// returning true marks the action as handled.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String keyword = keywordInput.getText().toString();
					if (validateKeyword(keyword)) {
						addKeyword(keyword);
						hideKeyboard();
					}
						
					return true;
				}
					
				return false;
			}
        	
        });
        
        addButton = (TextView)findViewById(R.id.keywordActivity_btnKeywordAdd);
        addButton.setText(AppUtils.getLocalizedString(context, R.string.add_txt));
        addButton.setOnClickListener(this);
        keywordList = (ListView)findViewById(R.id.keywordActivity_lvKeyword);
        keywordAdapter = new KeywordAdapter(context, R.layout.activity_keyword_row, keywords);
        keywordList.setAdapter(keywordAdapter);
    }

    /**
     * 키워드 형식검사
     * @param keyword 키워드 문자열
     * @return 키워드 입력가능 여부
     */
    private boolean validateKeyword(String keyword) {
    	Toast toast;
    	
    	//입력창 null체크
    	if (keyword.length() == 0){
    		toast = Toast.makeText(context, AppUtils.getLocalizedString(context, R.string.inputAddKeyword_txt), Toast.LENGTH_LONG);
    		toast.show();
    		
    		return false;
    	} // if  
    	
		//키워드 입력창에서 빈칸을 입력한 경우 
    	boolean matchCheck = true;
		int strLen = keyword.length();
		
		// A space anywhere rejects the keyword before the pattern check runs.
		for ( int i = 0; i < strLen; i++ )
		{
			if (keyword.charAt(i) == ' ')
			{
				matchCheck = false;
				break;
			}//if
		}//for
		
		if (matchCheck)
		{	
			//키워드 입력창에 특수문자를 입력한 경우
	    	String pattern = "^[0-9a-zA-Zㄱ-ㅎㅏ-ㅣ가-힣]*$";
	    	matchCheck = keyword.matches(pattern);
		}//if
		
    	if (matchCheck)
    		return true;
    	else
    	{
    		toast = Toast.makeText(context, AppUtils.getLocalizedString(context, R.string.nonIncludeSpecialCh_txt), Toast.LENGTH_SHORT);
    		toast.show();
    			
    		return false;
    	} // else
    }

    /**
     * 타이틀 폰트 적용
     */
    private void applyTitleFont(){
        Typeface typeface = FontUtils.getTypeface(this, FontUtils.FontType.TITLE_FONT);
        closeButton.setTypeface(typeface);
    }
    
    /**
     * 토글버튼 상태 복원
     */
    private void restoreToggleState() {
        String alimToggle = prefs.getString("PREF_ALIM_KEYWORD_TOGGLE", null);
        // A missing or "off" value turns the toggle off, and "on" turns it on. The tag set below
        // is what onClick reads to flip the state.
        if(alimToggle == null || alimToggle.equals("off")) {
            toggleButton.setBackgroundResource(R.drawable.toggle_off);
            alimOn = false;
        } else  if(alimToggle.equals("on")) {
            toggleButton.setBackgroundResource(R.drawable.toggle_on);
            alimOn = true;
        }
        toggleButton.setTag(alimOn ? "on" : "off");
        setInputEnabled(alimOn);
        keywordAdapter.setEditable(alimOn);
    }

    /**
     * 키워드 데이터 로딩
     * @return 키워드 리스트 배열
     */
    public ArrayList<String> loadKeywords() {
        String keywordString = prefs.getString("PREF_ALIM_KEYWORD", null);
        // Returns null when nothing is stored. Otherwise, for example, "a,b" gives [a, b].
        if (keywordString == null) return null;

        ArrayList<String> keywords = new ArrayList<String>();
        String[] strArray = keywordString.split(",");
        for (String keyword : strArray)
            keywords.add(keyword);

        return keywords;
    } // loadKeywords()

    /**
     * 키워드 삭제
     * @param keywordIndex 키워드 인덱스
     */
    public void removeKeyword(int keywordIndex)
    {
    	// The index refers to the list reloaded from preferences, so it must be within that list's
    	// bounds.
    	ArrayList<String> keywords = loadKeywords();
        String keywordString = "";
    	if (keywords != null)
        {
            keywords.remove(keywordIndex);
            int size = keywords.size();
            if(size != 0) {
                for (int i=0; i<size; i++) {
                    keywordString += keywords.get(i);
                    if (i != size - 1) keywordString += ",";
                } // for
            } // if
            else
            {
                // Removing the last keyword stores null rather than an empty string, so
                // loadKeywords then returns null.
                keywordString = null;
            } // else
        } // if
    	
    	prefs.setString("PREF_ALIM_KEYWORD", keywordString);
		keywordAdapter.setItems(loadKeywords());
        keywordAdapter.notifyDataSetChanged();
    } //removeKeyword()

    /**
     * 키워드 추가
     * @param keyword 키워드 문자열
     */
    public void addKeyword(String keyword)
    {
    	// The limit of 10 is checked against the adapter's current size before the stored string
    	// is read.
    	if (keywordAdapter.size() == 10) {
    		Toast.makeText(context, AppUtils.getLocalizedString(context, R.string.limitKeywordNum_txt), Toast.LENGTH_LONG).show();
    		return;
    	} // if

    	String keywordString = prefs.getString("PREF_ALIM_KEYWORD", null);
    	if (keywordString != null) {
    		ArrayList<String> oldKeywords = loadKeywords();
            int oldKeywordCount = oldKeywords.size();
            // Duplicates are found by exact, case-sensitive comparison with each stored keyword.
            for (int i=0; i<oldKeywordCount; i++)
                if (oldKeywords.get(i).equals(keyword))
                {
                	Toast.makeText(context, AppUtils.getLocalizedString(context, R.string.nonAddDuplicateKeyword_txt), Toast.LENGTH_SHORT).show();
                	return;
                } // if

            // New keywords are appended; for example, "a,b" plus "c" is stored as "a,b,c".
            keywordString += ",";
            keywordString += keyword;
        } // if
        else {
        	keywordString = keyword;
        }//else
        
        prefs.setString("PREF_ALIM_KEYWORD", keywordString);
        keywordAdapter.setItems(loadKeywords());
        keywordAdapter.notifyDataSetChanged();

        // edittext 에 남는것을 방지하기 위해 클리어 한다
        keywordInput.clearComposingText();
        keywordInput.setText("");
    } // addKeyword()
    
    //키보드 제거
    public void hideKeyboard(){
    	InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(keywordInput.getWindowToken(), 0);
    	
    	((LinearLayout)findViewById(R.id.keywordActivity_rootLayout)).setFocusable(true);
    	((LinearLayout)findViewById(R.id.keywordActivity_rootLayout)).setFocusableInTouchMode(true);
		((LinearLayout)findViewById(R.id.keywordActivity_rootLayout)).requestFocus();
    }
    
    /**
     * 등록된 키워드의 개수 및 (현재 등록된 개수 / 총 10회) 양식으로 업데이트
     * @param keywordSize 키워드 배열의 사이즈
     */
    public void updateKeywordCount(int keywordSize)
    {
    	// For example, a size of 3 shows "(3 / 10)".
    	String keywordCount = "("+String.valueOf(keywordSize)+" / 10)";
        keywordCountText.setText(keywordCount);
    } // updateKeywordCount()

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.keywordActivity_tvClose:
                finish();
                break;//tvClose
            case R.id.keywordActivity_btnOnOffToggle:
                String keywrod_prefStore = "";
                // The tag is always "on" or "off" once restoreToggleState has run, and each tap
                // flips it and saves the new value.
                String prefStore_value = (String)toggleButton.getTag();
                if (prefStore_value.equals("off"))
                {
                    toggleButton.setBackgroundResource(R.drawable.toggle_on);
                    keywrod_prefStore = "on";
                    alimOn = true;
                } // if
                else if (prefStore_value.equals("on"))
                {
                    toggleButton.setBackgroundResource(R.drawable.toggle_off);
                    keywrod_prefStore = "off";
                    alimOn = false;
                } // else
                setInputEnabled(alimOn);
                toggleButton.setTag(keywrod_prefStore);
                prefs.setString("PREF_ALIM_KEYWORD_TOGGLE", keywrod_prefStore);

                keywordAdapter.setEditable(alimOn);

                // Turning alerts on with no keywords focuses the input and forces the soft
                // keyboard open; turning them off hides it.
                if(keywordAdapter.size() == 0 && alimOn){
                    //포커스 및 키보드
                    keywordInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
                }//if

                if(!alimOn)
                    hideKeyboard();

                keywordAdapter.notifyDataSetChanged();
                break;//btnOnOffToggle
            case R.id.keywordActivity_btnKeywordAdd:
                // alimOn 상태에서만 입력할 수 있도록
                if (!alimOn)
                {
                    Toast.makeText(context, AppUtils.getLocalizedString(context, R.string.setKewordAlimOn_txt), Toast.LENGTH_SHORT).show();
                    return;
                } // if

                String keyword = keywordInput.getText().toString();
                if (validateKeyword(keyword))
                {
                    addKeyword(keyword);
                    hideKeyboard();
                } // if
                break;//btnKeywordAdd
        }//switch
    }//onClick

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyword);

        context = this;
        prefs = new PrefStore(context);
        initViews();
        applyTitleFont();
        restoreToggleState();

        // 키워드 출력
        ArrayList<String> keywordList = loadKeywords();
        // The list is null when nothing is stored; the adapter then keeps the initially empty
        // keywords list.
        if(keywordList != null){
            keywordAdapter.setItems(keywordList);
            keywordAdapter.notifyDataSetChanged();
        }//if
    }//onCreate
}//keywordActivity
