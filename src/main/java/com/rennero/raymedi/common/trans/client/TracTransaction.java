/*
 * Builds a transaction-entry screen as a GWT composite from a map of prebuilt grids and settings
 * that the caller supplies. The constructor reads the captions, screen code, layout number and
 * flags from the map. baseLayout then sizes a seven-row table from the browser window and places
 * the party, transaction, other, discount, bank and pending panels around a scrolling ledger grid,
 * according to the layout number. One TransTextBox is shared by every grid that accepts it. Saving
 * goes through a SessionKeyHandler, which loadFunctionKeys must create before Enter in the
 * narration box can trigger it. The key-press handlers filter the characters typed into text
 * boxes.
 */
package com.rennero.raymedi.common.trans.client;

import com.rennero.raymedi.common.gwt.client.FunctionKeyHandler;
import com.rennero.raymedi.common.gwt.client.GWTUtil;
import com.rennero.raymedi.common.gwt.client.GearsUtil;
import com.rennero.raymedi.common.gwt.client.RemoteServerWrite;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.WindowCloseListener;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FocusListener;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.KeyboardListener;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own listener: key events from the narration box arrive at the onKeyDown and
 * onKeyPress overloads near the end, and loadFunctionKeys registers this object on the focus panel
 * that holds the key strip.
 */
public class TracTransaction extends Composite implements AsyncCallback,
		ClickListener, FocusListener, WindowCloseListener, ChangeListener,
		KeyboardListener,KeyPressHandler,KeyDownHandler {

	/**
	 * Inner (non-static) class, so it reads the outer screenCode, transactionMode and
	 * gridPopulator; the constructor takes the first two as they stand when the handler is
	 * created.
	 */
	public class SessionKeyHandler extends FunctionKeyHandler {
		/**
		 * The screen code is passed as text, so 12 becomes "12"; transactionMode must already hold
		 * the wanted mode, which is why loadFunctionKeys assigns it before constructing this
		 * handler.
		 */
		public SessionKeyHandler() {
			super("" + screenCode, GearsUtil.getDBReaderInstance(),
					new RemoteServerWrite(), transactionMode);
		}

		/**
		 * Hands every function key to the populator, together with the screen code read at call
		 * time and this handler, so gridPopulator must be non-null by the time a key is pressed.
		 */
		public void handleFunctionKey(int prgValue) {
			gridPopulator.transactionKeyHandler(screenCode, prgValue, this);
		}
	};

	// Widgets Declaration
	HorizontalPanel layoutScreen = new HorizontalPanel();
	/**
	 * Outer table with seven full-width rows: caption, top panels, ledger grid, bottom panels,
	 * narration, tool tip and key strip (rows 0 to 6).
	 */
	FlexTable layoutGrid = new FlexTable();
	/**
	 * Replaced with a fresh table inside baseLayout, so this initial instance is never shown.
	 */
	FlexTable layoutTop = new FlexTable();
	/**
	 * Also replaced in baseLayout; it holds the discount, bank and pending panels in columns 0, 1
	 * and 2.
	 */
	FlexTable layoutBottom = new FlexTable();
	/**
	 * Each scroll panel wraps one optional grid and gets its width and height from baseLayout.
	 */
	ScrollPanel spParty = new ScrollPanel(); // Party Holds All
												// the Party
												// Transactions
	ScrollPanel spTrans = new ScrollPanel();
	ScrollPanel spOthers = new ScrollPanel(); // Others Holds All the
												// other Trancactions
	ScrollPanel spBank = new ScrollPanel();
	ScrollPanel spPending = new ScrollPanel();
	ScrollPanel spDisc = new ScrollPanel();
	
	/**
	 * Layout codes compared with screenLayout, which comes from the TRANS_SCREEN map entry; 1 is
	 * also the default layout.
	 */
	private int TRAC_DOUBLEENTRY = 1;
	private int TRAC_SINGLEENTRY = 2;
	private int TRAC_BILLWISE = 3;
	private int TRAC_CHEQUETRANS = 4;
	private int TRAC_OPENINGENTRY = 5;
	private int TRAC_BANKTRANS = 6;
	
	
	
	
	
	// Layout Design Declaration
	private int screenLayout = 1;
	// Screen Caption
	private String screenName = "";
	/**
	 * Total caption: it defaults to "Net amount for " plus the screen caption, and a TRANS_TOTAL
	 * entry in the map overrides it.
	 */
	private String screentotName = "";
	// Screen Code
	private int screenCode = 0;
	// Transaction Mode
	private String transactionMode = "";
	/**
	 * Filled from the matching *_VISIBLE map entries or from the setters below; the map values
	 * must be Boolean objects or the cast fails.
	 */
	private boolean partyGridVisible = false;
	private boolean transGridVisible = false;
	private boolean othersGridVisible = false;
	private boolean bankGridVisible = false;
	private boolean pendingGridVisible = false;
	private boolean discGridVisible = false;
	
	
	/**
	 * Receives every function-key press through SessionKeyHandler.handleFunctionKey.
	 */
	TransactionDataInterface gridPopulator = null;
	GridValidatorInterface gridValidator = null;
	// Used for holding all the controls
	HashMap controlMap = null;
	// Party Information
	GFTGrid gridPartyInfo = null;
	GFTGrid gridTransInfo = null;
	GFTGrid gridOthersInfo = null;
	//Bank Information
	GFTGrid gridBankInfo = null;
	
	/**
	 * A plain FlexTable, unlike the other grids, so it never receives the shared TransTextBox.
	 */
	FlexTable gridPendingInfo = null;
	
	GFTGrid gridDiscInfo = null;
	
	/**
	 * Raw ledger grid from GRID_LEDGER; it is shown only inside the ledgerGrid scroll wrapper.
	 */
	GFTGrid gridLedger = null;
	/**
	 * Caption row taken from GRID_FILTER. It is dereferenced without a null check in the
	 * constructor and baseLayout, so the map must supply it.
	 */
	GFTGrid filterRow = null;
	// Tool Tip for the Transaction
	FlexTable flxToolTip = null;
	
	/**
	 * One-row table: a caption cell in column 0 and txtNarration in column 1, which spans two
	 * columns.
	 */
	FlexTable flxNarration = null;
	TextBox txtNarration = new TextBox();
	
	
	
	/**
	 * Scrolling wrapper around gridLedger. Its height is whatever space the chosen layout leaves
	 * over.
	 */
	GFTScrollGrid ledgerGrid = null;
	HorizontalPanel btnPanel = null;
	/**
	 * Stays null until loadFunctionKeys runs with isLoadFunctionKey true; the Enter-to-save
	 * handlers dereference it.
	 */
	SessionKeyHandler skh = null;
	/**
	 * Sits in row 6 of layoutGrid and holds either the SessionKeyHandler strip or the caller's
	 * KEY_PANEL.
	 */
	FocusPanel fp = new FocusPanel();
	/**
	 * Stays null when the map has no INITIAL_FOCUS; onLoad and setUseTransLov dereference it.
	 */
	TransTextBox textBox = null;

	/**
	 * When true, this screen builds its own function-key strip. When false, it shows the caller's
	 * KEY_PANEL, and Enter in the narration box does nothing.
	 */
	boolean isLoadFunctionKey = true;
	boolean useTransLov = false;
	/**
	 * Key value passed to handleFunctionKey when the user confirms a save from the narration box;
	 * defaults to 0.
	 */
	int saveProcValue = 0;
	 
	
	/**
	 * Forwards the flag to the shared text box, so it may be called only after the constructor
	 * created one from INITIAL_FOCUS.
	 */
	public void setUseTransLov(boolean useTransLov) {
		this.useTransLov = useTransLov;
		textBox.setUseTransLOV(useTransLov);
	}
	public void setPartyGridVisible(boolean partyGridVisible)
	{
		this.partyGridVisible = partyGridVisible;
	}
	
	public void setTransGridVisible(boolean transGridVisible)
	{
		this.transGridVisible = transGridVisible;
	}

	public void setOthersGridVisible(boolean othersGridVisible)
	{
		this.othersGridVisible = othersGridVisible;
	}
	
	public void setBankGridVisible(boolean bankGridVisible)
	{
		this.bankGridVisible = bankGridVisible;
	}
	
	public void setPendingGridVisible(boolean pendingGridVisible)
	{
		this.pendingGridVisible = pendingGridVisible;
	}
	
	public void setDiscGridVisible(boolean discGridVisible)
	{
		this.discGridVisible = discGridVisible;
	}
	
	public TextBox getNarrationTextBox() {
		return txtNarration;
	}
	
	public String getTransactionMode() {
		return transactionMode;
	}

	/**
	 * Only handlers created later see the new value, and loadFunctionKeys overwrites it when it
	 * builds the key strip.
	 */
	public void setTransactionMode(String transactionMode) {
		this.transactionMode = transactionMode;
	}

	/**
	 * Everything is read from controlMap here. Any entry that is absent keeps its field default,
	 * and the layout is built once, inside this constructor.
	 */
	public TracTransaction(HashMap controlMap,
			GridValidatorInterface gridValidator,
			TransactionDataInterface gridPopulator) {
		this.controlMap = controlMap;
		this.gridValidator = gridValidator;
		this.gridPopulator = gridPopulator;
		// Both event-based handlers are attached to the narration box before the layout places it,
		// so Enter and key filtering work as soon as the box is shown.
		this.txtNarration.addKeyDownHandler(this);
		this.txtNarration.addKeyPressHandler(this);

		// With TRANS_CAPTION "Sales" and no TRANS_TOTAL, screenName is "Sales" and screentotName
		// is "Net amount for Sales".
		if ((String) controlMap.get("TRANS_CAPTION") != null) {
			screenName = (String) controlMap.get("TRANS_CAPTION");
			screentotName = "Net amount for " + screenName;
		}
		if ((String) controlMap.get("TRANS_TOTAL") != null) {
			screentotName = (String) controlMap.get("TRANS_TOTAL");
		}
		// SCREEN_CODE and TRANS_SCREEN are stored as strings and parsed; a non-numeric value
		// throws NumberFormatException and the screen is not built.
		if ((String) controlMap.get("SCREEN_CODE") != null) {
			screenCode = Integer.parseInt((String) controlMap
					.get("SCREEN_CODE"));
		}
		if ((String) controlMap.get("TRANS_SCREEN") != null) {
			screenLayout = Integer.parseInt((String) controlMap
					.get("TRANS_SCREEN"));
		}

		if (((GFTGrid) controlMap.get("GRID_FILTER")) != null) {
			filterRow = (GFTGrid) controlMap.get("GRID_FILTER");
		}
		
		// Each *_VISIBLE entry must be a Boolean object; the null check avoids unboxing a missing
		// entry.
		if ((controlMap.get("PARTYGRID_VISIBLE")) != null)
		{
			this.partyGridVisible = (Boolean)controlMap.get("PARTYGRID_VISIBLE");
		}
		
		if ((controlMap.get("TRANSGRID_VISIBLE")) != null)
		{
			this.transGridVisible = (Boolean)controlMap.get("TRANSGRID_VISIBLE");
		}
		
		if ((controlMap.get("OTHERSGRID_VISIBLE")) != null)
		{
			this.othersGridVisible = (Boolean)controlMap.get("OTHERSGRID_VISIBLE");
		}
		
		if ((controlMap.get("BANKGRID_VISIBLE")) != null)
		{
			this.bankGridVisible = (Boolean)controlMap.get("BANKGRID_VISIBLE");
		}
		
		if ((controlMap.get("PENDINGGRID_VISIBLE")) != null)
		{
			this.pendingGridVisible = (Boolean)controlMap.get("PENDINGGRID_VISIBLE");
		}
		
		if ((controlMap.get("DISCGRID_VISIBLE")) != null)
		{
			this.discGridVisible = (Boolean)controlMap.get("DISCGRID_VISIBLE");
		}
		
		if (controlMap.get("ISLOADFUNCTIONKEY") != null)
			isLoadFunctionKey = (Boolean) controlMap.get("ISLOADFUNCTIONKEY");
		// SAVEPROCVALUE must be stored as an Integer, not as a string like SCREEN_CODE.
		if (controlMap.get("SAVEPROCVALUE") != null)
			saveProcValue = (Integer) controlMap.get("SAVEPROCVALUE");

		// The caller's button panel is fetched only when this screen is not building its own
		// function keys.
		if (!isLoadFunctionKey) {
			btnPanel = (HorizontalPanel) controlMap.get("KEY_PANEL");
		}

		// Must run before the caption is written and before layoutScreen is used. It creates
		// filterRow's formatting, all the grid fields and a new layoutScreen.
		baseLayout();

		// Setting the Caption for the Screen
		filterRow.setHTML(0, 0, WPClientUtil.getResourceItem(screenName));
		FlexTable.FlexCellFormatter frFormatter = filterRow.getFlexCellFormatter();
		frFormatter.setStyleName(0, 0, "trans-heading");

		// The shared text box is tied to the INITIAL_FOCUS grid and the tool-tip table. It is then
		// given to each grid so that every grid edits through the same box.
		if ((GFTGrid) controlMap.get("INITIAL_FOCUS") != null) {
			textBox = new TransTextBox((GFTGrid) controlMap
					.get("INITIAL_FOCUS"), gridValidator,
					flxToolTip);
			textBox.setStyleName("tran-TextBox");
			textBox.getElement().setId("gfttttext");
			textBox.getElement().setAttribute("rel", "tooltip");
			
			// The party and ledger grids are used without null checks, so the map must provide
			// GRID_PARTY and GRID_LEDGER whenever INITIAL_FOCUS is set.
			gridPartyInfo.setTextBox(textBox, false);
			gridLedger.setTextBox(textBox, false);
			if (gridTransInfo != null)
				gridTransInfo.setTextBox(textBox, false);
			if (gridOthersInfo != null)
				gridOthersInfo.setTextBox(textBox, false);
			if (gridDiscInfo != null)
				gridDiscInfo.setTextBox(textBox, false);
			if (gridBankInfo != null)
				gridBankInfo.setTextBox(textBox, false);
			filterRow.setTextBox(textBox, false);
		} else
		{
			// Without an initial-focus grid the screen is still built, but textBox stays null.
			Window.alert("Set the Initial Focus");
		}
		
		
		// This goes to the HorizontalPanel that baseLayout created, not the one from the field
		// initializer; initWidget makes that panel the composite's root.
		layoutScreen.add(layoutGrid);
		initWidget(layoutScreen);

	}

	/**
	 * Fills the key strip in row 6. The host must call it after construction and before the user
	 * presses Enter in the narration box, because the save path uses skh.
	 */
	public void loadFunctionKeys(String mode) {

		if (isLoadFunctionKey) {
			// Set before the handler is built, because SessionKeyHandler's constructor reads
			// transactionMode.
			transactionMode = mode;
			fp.addKeyboardListener(this);
			skh = new SessionKeyHandler();
			skh.displayName(0);
			fp.add(skh);

		} else {
			// With no KEY_PANEL in the map, the key strip stays empty.
			if (btnPanel != null)
				fp.add(btnPanel);
		}
	}

	/**
	 * Builds the whole widget tree in one pass from the current window size. Only the six layout
	 * codes get content; any other screenLayout leaves rows 0 to 6 empty and the ledger grid 0px
	 * high.
	 */
	private void baseLayout() {

		int captionHeight = 30;
		int topHeight = 100;
		int bottomHeight = 110;
		int totHeight = 20;
		int toolHeight = 15;
		int buttonHeight = 25;
		int itemGridHeight = 0;
		int lHeight = 0;
		int lWidth = 0;

		int lArea = 0;
		int rArea = 0;
		int bArea = 0;

		// A 1315 by 720 window gives lWidth 1280 and lHeight 700.
		lHeight = Window.getClientHeight() - 20;
		lWidth = Window.getClientWidth() - 35;

		// Integer percentages of lWidth: for 1280 that gives lArea 512 and rArea and bArea 384
		// each, used as left, middle and right column widths.
		lArea = (lWidth * 40) / 100;
		rArea = (lWidth * 30) / 100;
		bArea = (lWidth * 30) / 100;

		flxToolTip = new FlexTable();

		flxNarration = new FlexTable();

		FlexTable.FlexCellFormatter ttFormat = flxToolTip.getFlexCellFormatter();
		FlexTable.FlexCellFormatter nFormat = flxNarration.getFlexCellFormatter();

		// Lets the narration box in column 1 span two columns of the narration row.
		nFormat.setColSpan(0, 1, 2);

		nFormat.setHeight(0, 0, "20px");
		nFormat.setHeight(0, 1, "20px");
		flxToolTip.setWidth("100%");

		flxNarration.setWidth("100%");
		
		flxNarration.setHTML(0, 0, WPClientUtil.getResourceItem(
				"acc.row.caption.narration", "Narration"));
		flxNarration.setWidget(0, 1, txtNarration);
		
		
		
		flxToolTip.setHTML(0, 0, "");
		// Column 1 starts with a fixed caption, and showToolTip can overwrite any column later.
		flxToolTip.setHTML(0, 1, "TrueBook");

		flxToolTip.setCellSpacing(0);
		flxToolTip.setCellPadding(0);

		
		flxNarration.setCellSpacing(0);
		flxNarration.setCellPadding(0);
		
		ttFormat.setWidth(0, 0, "20%");
		ttFormat.setWidth(0, 1, "60%");
		ttFormat.setWidth(0, 2, "20%");

		
		nFormat.setWidth(0, 0, "10%");
		nFormat.setWidth(0, 1, "85%");
		

		txtNarration.setHeight("20px");
		
		nFormat.setStyleName(0, 0, "tranInvHead");
		
		ttFormat.setStyleName(0, 0, "tran-tooltip-center");
		ttFormat.setStyleName(0, 1, "tran-tooltip-center");
		ttFormat.setStyleName(0, 2, "tran-tooltip-center");

		// Add the Grid values
		gridPartyInfo = (GFTGrid) controlMap.get("GRID_PARTY");
		// These grids are optional; a null one simply leaves its cell in layoutTop or layoutBottom
		// empty.
		gridTransInfo = (GFTGrid) controlMap.get("GRID_TRANS");
		gridOthersInfo = (GFTGrid) controlMap.get("GRID_OTHERS");
		gridPendingInfo = (FlexTable) controlMap.get("GRID_PENDING");
		gridDiscInfo = (GFTGrid) controlMap.get("GRID_DISC");
		gridBankInfo = (GFTGrid) controlMap.get("GRID_BANK");

		gridLedger = (GFTGrid) controlMap.get("GRID_LEDGER");

		// Wraps the ledger grid before the layout branches size it, so every branch can set
		// ledgerGrid's height and width.
		ledgerGrid = new GFTScrollGrid(gridLedger);
		ledgerGrid.setGridBackGroundColor("#cccccc");
		ledgerGrid.getElement().setAttribute("style",
				"vertical-align:top;padding-top:0px;");

		// Add all the tables to the layout

		layoutScreen = new HorizontalPanel();

		// layoutScreen was just replaced with a new panel, so the styling here applies to the
		// panel the constructor later adds layoutGrid to.
		layoutScreen.setWidth("100%");
		layoutScreen.setHeight("100%");
		layoutScreen.setHorizontalAlignment(HorizontalPanel.ALIGN_CENTER);

		layoutGrid.setWidth("100%");
		layoutGrid.setHeight("100%");

		layoutGrid.setCellPadding(0);
		layoutGrid.setCellSpacing(0);
		layoutGrid.setStyleName("tran-Border");
		layoutScreen.getElement().setAttribute("style", "z-index:5");
		filterRow.setCellPadding(0);
		filterRow.setCellSpacing(0);

		FlexTable.FlexCellFormatter lgCellFormat = layoutGrid.getFlexCellFormatter();
		HTMLTable.RowFormatter lgRowFormat = layoutGrid.getRowFormatter();

		lgRowFormat.setStyleName(0, "trans-Header");

		// Every row of the single-column outer table spans four columns.
		lgCellFormat.setColSpan(0, 0, 4);
		lgCellFormat.setColSpan(1, 0, 4);
		lgCellFormat.setColSpan(2, 0, 4);
		lgCellFormat.setColSpan(3, 0, 4);
		lgCellFormat.setColSpan(4, 0, 4);
		lgCellFormat.setColSpan(5, 0, 4);
		lgCellFormat.setColSpan(6, 0, 4);
		lgCellFormat.setStyleName(6, 0, "trans-Footer");

		layoutTop = new FlexTable();

		FlexTable.FlexCellFormatter lgTopCellFormat = layoutTop.getFlexCellFormatter();

		layoutBottom = new FlexTable();
		layoutBottom.setWidth("100%");

		FlexTable.FlexCellFormatter lgBottomCellFormat = layoutBottom.getFlexCellFormatter();

		lgBottomCellFormat.setHorizontalAlignment(0, 0,
				HasHorizontalAlignment.ALIGN_LEFT);
		lgBottomCellFormat.setHorizontalAlignment(0, 1,
				HasHorizontalAlignment.ALIGN_LEFT);
		lgBottomCellFormat.setHorizontalAlignment(0, 2,
				HasHorizontalAlignment.ALIGN_RIGHT);

		layoutGrid.setWidth("100%");

		// The narration box starts hidden. Every layout branch except the opening-entry one shows
		// it again.
		txtNarration.setVisible(false);
		
		// Bill-wise layout: all seven rows are used, with both narration cells shown and top and
		// total heights of 90 and 20.
		if (screenLayout == TRAC_BILLWISE ) 
		{
			nFormat.setVisible(0,0,true);
			nFormat.setVisible(0,1,true);
			totHeight = 20;
			topHeight = 90;
			txtNarration.setVisible(true);
			txtNarration.setWidth("100%");
				
			if (gridPartyInfo != null) {
				spParty.add(gridPartyInfo);
				spParty.setVisible(true);
				spParty.setStyleName("tran-party-holder");
				layoutTop.setWidget(0, 0, spParty);
			}

			if (gridTransInfo != null) {
				spTrans.add(gridTransInfo);
				spTrans.setVisible(true);
				spTrans.setStyleName("tran-party-holder");
				layoutTop.setWidget(0, 1, spTrans);

			}

			if (gridOthersInfo != null) {
				spOthers.add(gridOthersInfo);
				spOthers.setVisible(true);
				spOthers.setStyleName("tran-party-holder");
				layoutTop.setWidget(0, 2, spOthers);
			}

			
			if (gridDiscInfo != null) {
				spDisc.add(gridDiscInfo);
				spDisc.setVisible(true);
				spDisc.setStyleName("tran-party-holder");
				layoutBottom.setWidget(0, 0, spDisc);
			}
			
			if (gridBankInfo != null) {
				spBank.add(gridBankInfo);
				spBank.setVisible(true);
				spBank.setStyleName("tran-party-holder");
				layoutBottom.setWidget(0, 1, spBank);
			}

			if (gridPendingInfo != null) {
				spPending.add(gridPendingInfo);
				spPending.setVisible(true);
				spPending.setStyleName("tran-party-holder");
				layoutBottom.setWidget(0, 2, spPending);
			}
			
			// With lHeight 700: 700 - (30+90+15+25+110+20+15) = 700 - 305 = 395px for the ledger
			// grid.
			itemGridHeight = lHeight
					- (captionHeight + topHeight + toolHeight + buttonHeight
							+ bottomHeight + totHeight + 15);
			
			// The top panels use the 40/30/30 split in the order party, transaction, others, and
			// the bottom panels reuse it for discount, bank and pending.
			lgTopCellFormat.setWidth(0, 0, lArea + "px");
			lgTopCellFormat.setWidth(0, 1, bArea + "px");
			lgTopCellFormat.setWidth(0, 2, rArea + "px");
			lgTopCellFormat.setHeight(0, 0, topHeight + "px");
			
			spParty.setWidth(lArea + "px");
			spTrans.setWidth(bArea + "px");
			spOthers.setWidth(rArea + "px");
			spParty.setHeight(topHeight + "px");
			spTrans.setHeight(topHeight + "px");
			spOthers.setHeight(topHeight + "px");

			spDisc.setWidth(lArea + "px");
			spBank.setWidth(bArea + "px");
			spPending.setWidth(rArea + "px");
			spDisc.setHeight(bottomHeight + "px");
			spBank.setHeight(bottomHeight + "px");
			spPending.setHeight(bottomHeight + "px");
			ledgerGrid.setHeight(itemGridHeight + "px");
			ledgerGrid.setWidth(lWidth + "px");

			lgCellFormat.setHeight(0, 0, captionHeight + "px");
			lgCellFormat.setHeight(1, 0, topHeight + "px");
			lgCellFormat.setHeight(2, 0, itemGridHeight + "px");
			lgCellFormat.setHeight(3, 0, bottomHeight + "px");
			lgCellFormat.setHeight(4, 0, totHeight + "px");
			lgCellFormat.setHeight(5, 0, toolHeight + "px");
			lgCellFormat.setHeight(6, 0, buttonHeight + "px");

			
			// Rows 0 to 3 get caption, top panels, ledger and bottom panels; rows 4 to 6 below get
			// narration, tool tip and key strip.
			layoutGrid.setWidget(0, 0, filterRow);
			layoutGrid.setWidget(1, 0, layoutTop);
			layoutGrid.setWidget(2, 0, ledgerGrid);
			layoutGrid.setWidget(3, 0, layoutBottom);

			lgRowFormat.setStyleName(1, "tran-party-holder");
			lgRowFormat.setStyleName(3, "tran-party-holder");

			layoutGrid.setWidget(4, 0, flxNarration);
			layoutGrid.setWidget(5, 0, flxToolTip);
			layoutGrid.setWidget(6, 0, fp);
		}
		else if (screenLayout == TRAC_CHEQUETRANS ) 
		{
			// Cheque layout: the narration cells are hidden, the bottom panel shrinks to 65, and
			// totHeight grows to 40 even though row 4 is hidden below.
			nFormat.setVisible(0,0,false);
			nFormat.setVisible(0,1,false);
			bottomHeight = 65;
			totHeight = 40;
			txtNarration.setVisible(true);
			txtNarration.setWidth("100%");
				
			if (gridPartyInfo != null) {
				spParty.add(gridPartyInfo);
				spParty.setVisible(true);
				spParty.setStyleName("tran-party-holder");
				layoutTop.setWidget(0, 0, spParty);
			}

			if (gridTransInfo != null) {
				spTrans.add(gridTransInfo);
				spTrans.setVisible(true);
				spTrans.setStyleName("tran-party-holder");
				layoutTop.setWidget(0, 1, spTrans);

			}

			if (gridOthersInfo != null) {
				spOthers.add(gridOthersInfo);
				spOthers.setVisible(true);
				spOthers.setStyleName("tran-party-holder");
				layoutTop.setWidget(0, 2, spOthers);
			}

			
			if (gridDiscInfo != null) {
				spDisc.add(gridDiscInfo);
				spDisc.setVisible(true);
				spDisc.setStyleName("tran-party-holder");
				layoutBottom.setWidget(0, 0, spDisc);
			}
			
			if (gridBankInfo != null) {
				spBank.add(gridBankInfo);
				spBank.setVisible(true);
				spBank.setStyleName("tran-party-holder");
				layoutBottom.setWidget(0, 1, spBank);
			}

			if (gridPendingInfo != null) {
				spPending.add(gridPendingInfo);
				spPending.setVisible(true);
				spPending.setStyleName("tran-party-holder");
				layoutBottom.setWidget(0, 2, spPending);
			}
			
			// With lHeight 700: 700 - (30+100+15+25+65+40+15) = 700 - 290 = 410px.
			itemGridHeight = lHeight
					- (captionHeight + topHeight + toolHeight + buttonHeight
							+ bottomHeight + totHeight + 15);
			
			lgTopCellFormat.setWidth(0, 0, lArea + "px");
			lgTopCellFormat.setWidth(0, 1, bArea + "px");
			lgTopCellFormat.setWidth(0, 2, rArea + "px");
			lgTopCellFormat.setHeight(0, 0, topHeight + "px");
			
			spParty.setWidth(lArea + "px");
			spTrans.setWidth(bArea + "px");
			spOthers.setWidth(rArea + "px");
			spParty.setHeight(topHeight + "px");
			spTrans.setHeight(topHeight + "px");
			spOthers.setHeight(topHeight + "px");

			spDisc.setWidth(lArea + "px");
			spBank.setWidth(bArea + "px");
			spPending.setWidth(rArea + "px");
			spDisc.setHeight(bottomHeight + "px");
			spBank.setHeight(bottomHeight + "px");
			spPending.setHeight(bottomHeight + "px");
			ledgerGrid.setHeight(itemGridHeight + "px");
			ledgerGrid.setWidth(lWidth + "px");

			lgCellFormat.setHeight(0, 0, captionHeight + "px");
			lgCellFormat.setHeight(1, 0, topHeight + "px");
			lgCellFormat.setHeight(2, 0, itemGridHeight + "px");
			lgCellFormat.setHeight(3, 0, bottomHeight + "px");
			// Row 4, the narration row, is hidden in this layout, but it still takes part in the
			// height sum above.
			lgCellFormat.setVisible(4, 0, false);
			lgCellFormat.setHeight(5, 0, toolHeight + "px");
			lgCellFormat.setHeight(6, 0, buttonHeight + "px");

			
			layoutGrid.setWidget(0, 0, filterRow);
			layoutGrid.setWidget(1, 0, layoutTop);
			layoutGrid.setWidget(2, 0, ledgerGrid);
			layoutGrid.setWidget(3, 0, layoutBottom);

			lgRowFormat.setStyleName(1, "tran-party-holder");
			lgRowFormat.setStyleName(3, "tran-party-holder");

			layoutGrid.setWidget(4, 0, flxNarration);
			layoutGrid.setWidget(5, 0, flxToolTip);
			layoutGrid.setWidget(6, 0, fp);
		}
		else if (screenLayout == TRAC_DOUBLEENTRY) 
		{
			// Double-entry layout: narration cells keep their default visibility, top is 70 and
			// bottom is 90.
			txtNarration.setVisible(true);
			txtNarration.setWidth("100%");
			bottomHeight = 90;
			
			topHeight = 70;
			
			
			if (gridPartyInfo != null) {
				spParty.add(gridPartyInfo);
				spParty.setVisible(true);
				spParty.setStyleName("tran-party-holder");
				layoutTop.setWidget(0, 0, spParty);
			}

			if (gridTransInfo != null) {
				spTrans.add(gridTransInfo);
				spTrans.setVisible(true);
				spTrans.setStyleName("tran-party-holder");
				layoutTop.setWidget(0, 1, spTrans);

			}

			if (gridOthersInfo != null) {
				spOthers.add(gridOthersInfo);
				spOthers.setVisible(true);
				spOthers.setStyleName("tran-party-holder");
				layoutTop.setWidget(0, 2, spOthers);
			}

			
			if (gridDiscInfo != null) {
				spDisc.add(gridDiscInfo);
				spDisc.setVisible(true);
				spDisc.setStyleName("tran-party-holder");
				layoutBottom.setWidget(0, 0, spDisc);
			}
			
			if (gridBankInfo != null) {
				spBank.add(gridBankInfo);
				spBank.setVisible(true);
				spBank.setStyleName("tran-party-holder");
				layoutBottom.setWidget(0, 1, spBank);
			}

			if (gridPendingInfo != null) {
				spPending.add(gridPendingInfo);
				spPending.setVisible(true);
				spPending.setStyleName("tran-party-holder");
				layoutBottom.setWidget(0, 2, spPending);
			}
			
			// With lHeight 700: 700 - (30+70+15+25+90+20+15) = 700 - 265 = 435px.
			itemGridHeight = lHeight
					- (captionHeight + topHeight + toolHeight + buttonHeight
							+ bottomHeight + totHeight + 15);
			
			lgTopCellFormat.setWidth(0, 0, lArea + "px");
			lgTopCellFormat.setWidth(0, 1, bArea + "px");
			lgTopCellFormat.setWidth(0, 2, rArea + "px");
			lgTopCellFormat.setHeight(0, 0, topHeight + "px");
			
			spParty.setWidth(lArea + "px");
			spTrans.setWidth(bArea + "px");
			spOthers.setWidth(rArea + "px");
			spParty.setHeight(topHeight + "px");
			spTrans.setHeight(topHeight + "px");
			spOthers.setHeight(topHeight + "px");

			spDisc.setWidth(lArea + "px");
			spBank.setWidth(bArea + "px");
			spPending.setWidth(rArea + "px");
			spDisc.setHeight(bottomHeight + "px");
			spBank.setHeight(bottomHeight + "px");
			spPending.setHeight(bottomHeight + "px");
			ledgerGrid.setHeight(itemGridHeight + "px");
			ledgerGrid.setWidth(lWidth + "px");

			lgCellFormat.setHeight(0, 0, captionHeight + "px");
			lgCellFormat.setHeight(1, 0, topHeight + "px");
			lgCellFormat.setHeight(2, 0, itemGridHeight + "px");
			lgCellFormat.setHeight(3, 0, bottomHeight + "px");
			lgCellFormat.setHeight(4, 0, totHeight + "px");
			lgCellFormat.setHeight(5, 0, toolHeight + "px");
			lgCellFormat.setHeight(6, 0, buttonHeight + "px");

			
			layoutGrid.setWidget(0, 0, filterRow);
			layoutGrid.setWidget(1, 0, layoutTop);
			layoutGrid.setWidget(2, 0, ledgerGrid);
			layoutGrid.setWidget(3, 0, layoutBottom);

			lgRowFormat.setStyleName(1, "tran-party-holder");
			lgRowFormat.setStyleName(3, "tran-party-holder");

			layoutGrid.setWidget(4, 0, flxNarration);
			layoutGrid.setWidget(5, 0, flxToolTip);
			layoutGrid.setWidget(6, 0, fp);
		}
		else if (screenLayout == TRAC_SINGLEENTRY)
		{	
			// Single-entry layout: totHeight becomes 0, and the bottom row is left out of the
			// height sum.
			totHeight = 0;
			nFormat.setVisible(0,0,false);
			nFormat.setVisible(0,1,false);
			txtNarration.setVisible(true);
			txtNarration.setWidth("100%");
			
			if (gridPartyInfo != null) {
				spParty.add(gridPartyInfo);
				spParty.setVisible(true);
				spParty.setStyleName("tran-party-holder");
				layoutTop.setWidget(0, 0, spParty);
			}

			if (gridTransInfo != null) {
				spTrans.add(gridTransInfo);
				spTrans.setVisible(true);
				spTrans.setStyleName("tran-party-holder");
				layoutTop.setWidget(0, 1, spTrans);
			}

			if (gridOthersInfo != null) {
				spOthers.add(gridOthersInfo);
				spOthers.setVisible(true);
				spOthers.setStyleName("tran-party-holder");
				layoutTop.setWidget(0, 2, spOthers);
			}

			if (gridDiscInfo != null) {
				spDisc.add(gridDiscInfo);
				spDisc.setVisible(true);
				spDisc.setStyleName("tran-party-holder");
				layoutBottom.setWidget(0, 0, spDisc);
			}
			
			if (gridBankInfo != null) {
				spBank.add(gridBankInfo);
				spBank.setVisible(true);
				spBank.setStyleName("tran-party-holder");
				layoutBottom.setWidget(0, 1, spBank);
			}

			if (gridPendingInfo != null) {
				spPending.add(gridPendingInfo);
				spPending.setVisible(true);
				spPending.setStyleName("tran-party-holder");
				layoutBottom.setWidget(0, 2, spPending);
			}
			
			// With lHeight 700: 700 - (30+100+15+25+0+15) = 700 - 185 = 515px.
			itemGridHeight = lHeight
					- (captionHeight + topHeight + toolHeight + buttonHeight
							+ totHeight + 15);
			
			lgTopCellFormat.setWidth(0, 0, lArea + "px");
			lgTopCellFormat.setWidth(0, 1, bArea + "px");
			lgTopCellFormat.setWidth(0, 2, rArea + "px");
			lgTopCellFormat.setHeight(0, 0, topHeight + "px");
			
			spParty.setWidth(lArea + "px");
			spTrans.setWidth(bArea + "px");
			spOthers.setWidth(rArea + "px");
			spParty.setHeight(topHeight + "px");
			spTrans.setHeight(topHeight + "px");
			spOthers.setHeight(topHeight + "px");

			spDisc.setWidth(lArea + "px");
			spBank.setWidth(bArea + "px");
			spPending.setWidth(rArea + "px");
			spDisc.setHeight(bottomHeight + "px");
			spBank.setHeight(bottomHeight + "px");
			spPending.setHeight(bottomHeight + "px");
			ledgerGrid.setHeight(itemGridHeight + "px");
			ledgerGrid.setWidth(lWidth + "px");

			lgCellFormat.setHeight(0, 0, captionHeight + "px");
			lgCellFormat.setHeight(1, 0, topHeight + "px");
			lgCellFormat.setHeight(2, 0, itemGridHeight + "px");
			// Rows 3 and 4 are hidden, and layoutBottom is never placed in row 3 in this layout.
			lgCellFormat.setVisible(3, 0, false);
			lgCellFormat.setVisible(4, 0, false);
			lgCellFormat.setHeight(5, 0, toolHeight + "px");
			lgCellFormat.setHeight(6, 0, buttonHeight + "px");

			
			layoutGrid.setWidget(0, 0, filterRow);
			layoutGrid.setWidget(1, 0, layoutTop);
			layoutGrid.setWidget(2, 0, ledgerGrid);
			

			lgRowFormat.setStyleName(1, "tran-party-holder");
			lgRowFormat.setStyleName(3, "tran-party-holder");

			layoutGrid.setWidget(4, 0, flxNarration);
			layoutGrid.setWidget(5, 0, flxToolTip);
			layoutGrid.setWidget(6, 0, fp);

		}
		else if (screenLayout == TRAC_OPENINGENTRY) 
		{	
			
			// Opening-entry layout: the narration box stays hidden; top is 70, bottom is 50 and
			// totHeight is 60.
			totHeight = 60;
			topHeight = 70;
			bottomHeight = 50;
			nFormat.setVisible(0,0,false);
			nFormat.setVisible(0,1,false);
			txtNarration.setVisible(false);
			txtNarration.setWidth("100%");
			
			if (gridPartyInfo != null) {
				spParty.add(gridPartyInfo);
				spParty.setVisible(true);
				spParty.setStyleName("tran-party-holder");
				layoutTop.setWidget(0, 0, spParty);
			}

			if (gridTransInfo != null) {
				spTrans.add(gridTransInfo);
				spTrans.setVisible(true);
				spTrans.setStyleName("tran-party-holder");
				layoutTop.setWidget(0, 1, spTrans);
			}

			if (gridOthersInfo != null) {
				spOthers.add(gridOthersInfo);
				spOthers.setVisible(true);
				spOthers.setStyleName("tran-party-holder");
				layoutTop.setWidget(0, 2, spOthers);
			}

			if (gridDiscInfo != null) {
				spDisc.add(gridDiscInfo);
				spDisc.setVisible(true);
				spDisc.setStyleName("tran-party-holder");
				layoutBottom.setWidget(0, 0, spDisc);
			}
			
			if (gridBankInfo != null) {
				spBank.add(gridBankInfo);
				spBank.setVisible(true);
				spBank.setStyleName("tran-party-holder");
				layoutBottom.setWidget(0, 1, spBank);
			}

			if (gridPendingInfo != null) {
				spPending.add(gridPendingInfo);
				spPending.setVisible(true);
				spPending.setStyleName("tran-party-holder");
				layoutBottom.setWidget(0, 2, spPending);
			}
			
			// With lHeight 700: 700 - (30+70+15+25+60+15) = 700 - 215 = 485px; bottomHeight is not
			// part of this sum.
			itemGridHeight = lHeight
					- (captionHeight + topHeight + toolHeight + buttonHeight
							+ totHeight + 15);
			lgTopCellFormat.setWidth(0, 0, lArea + "px");
			lgTopCellFormat.setWidth(0, 1, bArea + "px");
			lgTopCellFormat.setWidth(0, 2, rArea + "px");
			lgTopCellFormat.setHeight(0, 0, topHeight + "px");
			
			spParty.setWidth(lArea + "px");
			spTrans.setWidth(bArea + "px");
			spOthers.setWidth(rArea + "px");
			spParty.setHeight(topHeight + "px");
			spTrans.setHeight(topHeight + "px");
			spOthers.setHeight(topHeight + "px");

			spDisc.setWidth(lArea + "px");
			spBank.setWidth(bArea + "px");
			spPending.setWidth(rArea + "px");
			spDisc.setHeight(bottomHeight + "px");
			spBank.setHeight(bottomHeight + "px");
			spPending.setHeight(bottomHeight + "px");
			ledgerGrid.setHeight(itemGridHeight + "px");
			ledgerGrid.setWidth(lWidth + "px");

			lgCellFormat.setHeight(0, 0, captionHeight + "px");
			lgCellFormat.setHeight(1, 0, topHeight + "px");
			lgCellFormat.setHeight(2, 0, itemGridHeight + "px");
			lgCellFormat.setHeight(3, 0, bottomHeight + "px");
			lgCellFormat.setVisible(4, 0, false);
			lgCellFormat.setHeight(5, 0, toolHeight + "px");
			lgCellFormat.setHeight(6, 0, buttonHeight + "px");

			
			layoutGrid.setWidget(0, 0, filterRow);
			layoutGrid.setWidget(1, 0, layoutTop);
			layoutGrid.setWidget(2, 0, ledgerGrid);
			layoutGrid.setWidget(3, 0, layoutBottom);

			lgRowFormat.setStyleName(1, "tran-party-holder");
			lgRowFormat.setStyleName(3, "tran-party-holder");

			layoutGrid.setWidget(4, 0, flxNarration);
			layoutGrid.setWidget(5, 0, flxToolTip);
			layoutGrid.setWidget(6, 0, fp);

		}
		else if (screenLayout == TRAC_BANKTRANS ) 
		{
			// Bank layout: like single entry, but totHeight is 20 and both row 3 and row 4 are
			// hidden.
			totHeight = 20;
			nFormat.setVisible(0,0,false);
			nFormat.setVisible(0,1,false);
			txtNarration.setVisible(true);
			txtNarration.setWidth("100%");
			if (gridPartyInfo != null) {
				spParty.add(gridPartyInfo);
				spParty.setVisible(true);
				spParty.setStyleName("tran-party-holder");
				layoutTop.setWidget(0, 0, spParty);
			}

			if (gridTransInfo != null) {
				spTrans.add(gridTransInfo);
				spTrans.setVisible(true);
				spTrans.setStyleName("tran-party-holder");
				layoutTop.setWidget(0, 1, spTrans);
			}

			if (gridOthersInfo != null) {
				spOthers.add(gridOthersInfo);
				spOthers.setVisible(true);
				spOthers.setStyleName("tran-party-holder");
				layoutTop.setWidget(0, 2, spOthers);
			}

			if (gridDiscInfo != null) {
				spDisc.add(gridDiscInfo);
				spDisc.setVisible(true);
				spDisc.setStyleName("tran-party-holder");
				layoutBottom.setWidget(0, 0, spDisc);
			}
			
			if (gridBankInfo != null) {
				spBank.add(gridBankInfo);
				spBank.setVisible(true);
				spBank.setStyleName("tran-party-holder");
				layoutBottom.setWidget(0, 1, spBank);
			}

			if (gridPendingInfo != null) {
				spPending.add(gridPendingInfo);
				spPending.setVisible(true);
				spPending.setStyleName("tran-party-holder");
				layoutBottom.setWidget(0, 2, spPending);
			}
			
			// With lHeight 700: 700 - (30+100+15+25+20+15) = 700 - 205 = 495px.
			itemGridHeight = lHeight
					- (captionHeight + topHeight + toolHeight + buttonHeight
							+ totHeight + 15);
			lgTopCellFormat.setWidth(0, 0, lArea + "px");
			lgTopCellFormat.setWidth(0, 1, bArea + "px");
			lgTopCellFormat.setWidth(0, 2, rArea + "px");
			lgTopCellFormat.setHeight(0, 0, topHeight + "px");
			
			spParty.setWidth(lArea + "px");
			spTrans.setWidth(bArea + "px");
			spOthers.setWidth(rArea + "px");
			spParty.setHeight(topHeight + "px");
			spTrans.setHeight(topHeight + "px");
			spOthers.setHeight(topHeight + "px");

			spDisc.setWidth(lArea + "px");
			spBank.setWidth(bArea + "px");
			spPending.setWidth(rArea + "px");
			spDisc.setHeight(bottomHeight + "px");
			spBank.setHeight(bottomHeight + "px");
			spPending.setHeight(bottomHeight + "px");
			ledgerGrid.setHeight(itemGridHeight + "px");
			ledgerGrid.setWidth(lWidth + "px");

			lgCellFormat.setHeight(0, 0, captionHeight + "px");
			lgCellFormat.setHeight(1, 0, topHeight + "px");
			lgCellFormat.setHeight(2, 0, itemGridHeight + "px");
			lgCellFormat.setVisible(3, 0, false);
			lgCellFormat.setVisible(4, 0, false);
			lgCellFormat.setHeight(5, 0, toolHeight + "px");
			lgCellFormat.setHeight(6, 0, buttonHeight + "px");

			
			layoutGrid.setWidget(0, 0, filterRow);
			layoutGrid.setWidget(1, 0, layoutTop);
			layoutGrid.setWidget(2, 0, ledgerGrid);
			

			lgRowFormat.setStyleName(1, "tran-party-holder");
			lgRowFormat.setStyleName(3, "tran-party-holder");

			layoutGrid.setWidget(4, 0, flxNarration);
			layoutGrid.setWidget(5, 0, flxToolTip);
			layoutGrid.setWidget(6, 0, fp);

		}
		
		// Runs after every branch and also sizes the wrapper's main panel. For a layout code
		// outside 1 to 6, itemGridHeight is still 0 here.
		ledgerGrid.setHeight(itemGridHeight + "px");
		ledgerGrid.setWidth(lWidth + "px");
		ledgerGrid.getMainPanel().setWidth(lWidth + "px");
		ledgerGrid.getMainPanel().setHeight(itemGridHeight + "px");
	}

	private void configureKeys() {

	}

	public HashMap getControlMap() {

		return controlMap;
	}

	public TransactionDataInterface getGridPopulator() {
		return gridPopulator;
	}

	public FlexTable getToolTipGrid() {
		return flxToolTip;
	}

	public GridValidatorInterface getGridValidator() {
		return gridValidator;
	}

	public GFTScrollGrid getLedgerGrid() {
		return ledgerGrid;
	}

	public boolean getLoadFunctionKey() {
		return isLoadFunctionKey;
	}

	public int getScreenCode() {
		return screenCode;
	}

	public int getScreenLayout() {
		return screenLayout;
	}

	public String getScreentotName() {
		return screentotName;
	}

	public TransTextBox getTextBox() {
		return textBox;
	}

	public String getScreenName() {
		return screenName;
	}

	public void onChange(Widget w) {

	}

	public void onClick(Widget w) {

	}

	public void onFailure(Throwable caught) {

	}

	public void onFocus(Widget sender) {

	}

	public void onKeyDown(Widget w, char keyCode, int modifiers) {

		// Older listener form of the save shortcut: Enter in the narration box asks for
		// confirmation, then sends saveProcValue through the session key handler.
		if (keyCode == KeyboardListener.KEY_ENTER && w == txtNarration) {
			// When the caller supplies its own button panel, skh was never created, so Enter is
			// ignored rather than dereferencing it.
			if (!isLoadFunctionKey)
				return;
			boolean s;
			s = Window.confirm(WPClientUtil.getResourceItem(
					"acc.tran.msg.doyouwanttosavetransaction", null, ""));
			if (s) {
				skh.handleFunctionKey(saveProcValue);
			}
		}
	}
	
	
	
	/**
	 * Older listener form of the character filter. Backspace, modifier keys, Escape, Page Up/Down,
	 * End, Home, the up and down arrows and Delete pass unchecked; the left and right arrows are
	 * not in this list.
	 */
	public void onKeyPress(Widget w, char keyCode, int modifiers) {

		// Navigation and control keys pass through unchecked
		switch (keyCode) {
		case 8:
		case 16:
		case 17:
		case 18:
		case 27:
		case 33:
		case 34:
		case 35:
		case 36:
		case 38:
		case 40:
		case 46:
			break;
		default:
			if (w instanceof TextBox) {
				// Caps text boxes at 500 characters by cancelling the key when the text is exactly
				// that long; the character check still runs afterwards.
				if (((TextBox) w).getText().length() == 500) {
					((TextBox) w).cancelKey();
				}
				ChkAlphaNumeric((TextBox) w, keyCode);
			}
		}
	}

	/**
	 * Cancels any key that is not a letter or digit (in the Unicode sense of
	 * Character.isLetterOrDigit), a space, one of . + - * / % @ , or backspace. For example, 'a'
	 * and '7' pass and '#' is cancelled.
	 */
	public void ChkAlphaNumeric(TextBox txtBox, char Key) {
		if (!Character.isLetterOrDigit(Key) && (Key != ' ') && (Key != '.')
				&& (Key != '+') && (Key != '-') && (Key != '*') && (Key != '/')
				&& (Key != '%') && (Key != '@') && (Key != ',')
				&& (Key != KEY_BACKSPACE))
			txtBox.cancelKey();
	}

	public void onKeyUp(Widget w, char keyCode, int modifiers) {

	}

	/**
	 * Runs when the composite is attached to the page, so textBox must exist by then; focus goes
	 * straight to the shared entry box.
	 */
	@Override
	protected void onLoad() {

		super.onLoad();
		textBox.setFocus(true);
	}

	public void onLostFocus(Widget sender) {

	}

	public void onSuccess(Object result) {

	}

	public void onWindowClosed() {

	}
	

	public String onWindowClosing() {

		return "";
	}

	

	public void setControlMap(HashMap controlMap) {
		this.controlMap = controlMap;
	}

	public void setGridPopulator(TransactionDataInterface gridPopulator) {
		this.gridPopulator = gridPopulator;
	}

	public void setGridValidator(GridValidatorInterface gridValidator) {
		this.gridValidator = gridValidator;
	}

	/**
	 * Affects only later calls to loadFunctionKeys and later Enter presses; a strip that is
	 * already built stays as it is.
	 */
	public void SetLoadFunctionKey(boolean isLoadFunctionKey) {
		this.isLoadFunctionKey = isLoadFunctionKey;
	}

	/**
	 * handleFunctionKey reads screenCode at call time, so this changes later key handling, but not
	 * the code already passed to an existing handler's constructor.
	 */
	public void setScreenCode(int screenCode) {
		this.screenCode = screenCode;
	}

	/**
	 * The layout is built only in the constructor, so changing this afterwards only changes what
	 * getScreenLayout returns.
	 */
	public void setScreenLayout(int screenLayout) {
		this.screenLayout = screenLayout;
	}

	public void setScreentotName(String screentotName) {
		this.screentotName = screentotName;
	}

	/**
	 * Replaces only this field; the grids keep the text box they were given in the constructor.
	 */
	public void setTextBox(TransTextBox textBox) {
		this.textBox = textBox;
	}

	public void setTransactionData() {

	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * Copies a map value into the widget only when it is non-null and passes
	 * GWTUtil.isNonNullString; otherwise the widget keeps its current text.
	 */
	protected void setWidgetText(Map hp, String key, HasText b) {

		String val = (String) hp.get(key);
		if (val != null && GWTUtil.isNonNullString(val)) {
			b.setText(val);
		}
	}

	/**
	 * Same rule as setWidgetText, applied to a hidden field's value.
	 */
	protected void setWidgetValue(Map hp, String key, Hidden b) {
		String val = (String) hp.get(key);
		if (val != null && GWTUtil.isNonNullString(val)) {
			b.setValue(val);
		}
	}

	/**
	 * Writes into row 0 of the tool-tip table at the given column (0 to 2 are styled); it does
	 * nothing if the layout has not been built.
	 */
	public void showToolTip(String toolTip, int col) {
		if (flxToolTip != null)
			flxToolTip.setText(0, col, toolTip);
	}

	public void showTotal(String total, int col) {

	}

	/**
	 * Event-based form of the Enter-to-save shortcut, registered on txtNarration in the
	 * constructor. It compares the native key code with KeyCodes.KEY_ENTER.
	 */
	public void onKeyDown(KeyDownEvent event) {
		int keyCode = event.getNativeEvent().getKeyCode();
		if (keyCode == KeyCodes.KEY_ENTER && event.getSource() == txtNarration) {
			if (!isLoadFunctionKey)
				return;
			boolean s;
			s = Window.confirm(WPClientUtil.getResourceItem(
					"acc.tran.msg.doyouwanttosavetransaction", null, ""));
			if (s) {
				skh.handleFunctionKey(saveProcValue);
			}
		}
	
	}

	/**
	 * Event-based filter registered on the narration box; it adds the left and right arrows (37,
	 * 39) to the keys that pass unchecked.
	 */
	public void onKeyPress(KeyPressEvent event) {
		char charCode = event.getCharCode();
		// Printable keys carry a non-zero charCode, so keyCode becomes 0 and they fall to the
		// default branch. Only keys with charCode 0 are matched against the pass-through list by
		// their native code.
		int keyCode = charCode == 0 ? event.getNativeEvent().getKeyCode() : 0;
		// Navigation and control keys pass through unchecked
		switch (keyCode) {
		case 8:
		case 16:
		case 17:
		case 18:
		case 27:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 46:
			break;
		default:
			if (event.getSource() instanceof TextBox) {
				if (((TextBox) event.getSource()).getText().length() == 500) {
					((TextBox) event.getSource()).cancelKey();
				}
				// A key with charCode 0 that is not in the list reaches this check with character
				// 0, which is never allowed, so it is cancelled.
				ChkAlphaNumeric((TextBox) event.getSource(), charCode);
			}
		}
	
	}

}
