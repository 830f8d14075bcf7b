/*
 * Shows a list of items fetched from the server as image labels, caching each image in record
 * stores so later runs only download what is missing. A tick with downloading false fetches the
 * list text, and onEvent(int,int) parses it and calls loadImages. loadImages shows cached images
 * in list order and stops at the first missing one, setting imageKey and downloading so the next
 * tick fetches that image. Each completed download is stored in "ImageBytes" and indexed in
 * "ImagePos", and the scan then resumes from the next item. After the last item, the list text
 * goes to record 1 of "mainlist" and removeStaleRecords clears data for ids no longer listed.
 * Storage or network failures open forms that either leave or fall back to the cached list.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import mmae.util.RecordStoreManager;
import mmae.util.StringUtil;

/**
 * Each startImmediate call here comes right after downloading has been set or left false, and
 * onTick reads that flag to choose between fetching one image and fetching the list.
 */
public class MainScreen extends mmae.ui.Ticker implements CommandListener,mmae.ui.SpriteListener,ItemListener
  {
  	public MainScreen() 
  	{                    
       iApp.oldScreen=null;
       iApp.oldPanel=null;
       // The fetcher reports progress, completion and failure back to this screen, and
       // onEvent(int,int) handles them.
       fetcher=new HttpFetcher();
       fetcher.setListener(this);
       // "ImageBytes" holds raw image bytes, and "ImagePos" holds "key\7recordId\7" strings that
       // point into it.
       imageBytesStore="ImageBytes";
       imagePosStore="ImagePos";
       iApp.setScreen(this);
       setCommandListener(this);
       quitCommand=new Command("退出",Command.EXIT,1);
       addCommand(quitCommand);
       helpCommand=new Command("帮助",Command.OK,1);
       addCommand(helpCommand);
       aboutCommand=new Command("关于",Command.OK,1);
       addCommand(aboutCommand);
       updateCommand=new Command("立即更新",Command.OK,1);
       addCommand(updateCommand);
       // The title is always item 0, and the confirm handler removes every item above it.
       mmae.ui.ImageLabel title=new mmae.ui.ImageLabel(titleImage,null,null);
       title.setVerticalAlign(8,7);
       title.setAlign(0,18);
       addItem(title);
       // Here downloading is still false, so the first tick fetches the list rather than an image.
       startImmediate();
  	}
	/**
	 * Set when a label is tapped, just before SubListForm is built, so they are static for that
	 * form to read.
	 */
	public static int selectedId;
	public static String selectedName,selectedValue;
	mmae.ui.ImageLabel imageItem;
	mmae.ui.ImageLabel progressItem;
  	HttpFetcher fetcher;
  	/**
  	 * currentIndex is the list position being downloaded, recordIndex is the new record id in
  	 * ImageBytes, and imageKey is the item id whose image is fetched.
  	 */
  	int currentIndex,matchIndex,recordIndex,imageKey;
  	/**
  	 * listData holds the raw list text, which is parsed into the item arrays and saved to
  	 * "mainlist" once every item is shown.
  	 */
  	String imageBytesStore,imagePosStore,listData;
  	byte[] imageData, downloadedBytes;
  	/**
  	 * connecting marks a pending list fetch and downloading a pending image fetch; indexOf sets
  	 * loading, and paint clears it.
  	 */
  	boolean downloading,connecting,loading,showProgress;
  	Image currentImage;
  	public void onTick()
  	{
  		if(downloading==true)
  		{
  			// Resets progress so the bar for a new image starts empty.
  			fetcher.setProgress(0);
        	// The image URL comes from the item id, so id 12 is fetched from MImages/12.png.
        	fetcher.fetchBytes(iApp.baseUrl+"MImages/"+imageKey+".png");
  			repaint();
  		}
  		else
  		{
  	 		// Setting connecting makes the completion callback treat the result as list text.
  	 		connecting=true;
      		showProgress=true;
      		repaint();
       		fetcher.fetchText(iApp.baseUrl+"MainList.asp");
  		}
  	}
  	public void paint(Graphics g) 
     {
        // Four copies at 128-pixel steps tile the background in a 2-by-2 grid before the items are
        // drawn over it.
        g.drawImage(iApp.bgImage,0,0,Graphics.TOP | Graphics.LEFT);
      	g.drawImage(iApp.bgImage,128,0,Graphics.TOP | Graphics.LEFT);
      	g.drawImage(iApp.bgImage,0,128,Graphics.TOP | Graphics.LEFT);
      	g.drawImage(iApp.bgImage,128,128,Graphics.TOP | Graphics.LEFT);
      	super.paint(g);
      	// The progress panel covers the screen from y=216 down.
      	if(showProgress)
    	{
      	  	//进度条
        	g.setColor(58,58,58);
        	g.drawLine(0,216,getWidth(),216);
        	g.setColor(193,193,191);
        	g.fillRect(0,218,getWidth(),getHeight()-217);
        	g.setColor(100,100,100);
      		g.drawLine(0,217,getWidth(),217);
        	g.drawLine(140,219,140,237);
        	g.setColor(255,255,255);
        	g.drawLine(141,219,141,237);
        	g.setColor(255,255,255);
        	g.fillRoundRect(146,225,89,7,4,4);
        	g.setColor(0x000000);
		   	g.drawRoundRect(145,224,91,9,4,4);
        	// Eight tiles 11 pixels apart fill the track, and the white rectangles below hide the
        	// part not yet done.
        	for(int i=0;i<8;i+=1)
       	 	g.drawImage(iApp.progressImage,147+11*i,226,Graphics.TOP | Graphics.LEFT);
        	if(connecting)
        	{
            	g.setColor(0x000000);
            	g.drawString("正在连接网络...",1,219,Graphics.TOP | Graphics.LEFT);
            	g.setColor(255,255,255);
            	// The white cover starts 0.9 pixels in per progress unit; at progress 50 it runs
            	// from x=191 and is 44 wide, so about half the tiles show.
            	g.fillRect(146+fetcher.getProgress()*900/1000,225,89-fetcher.getProgress()*900/1000,7);
        	}
        	else
        	if(downloading)
    		{
            	g.setColor(0x000000);
            	g.drawString("正在下载图片...",1,219,Graphics.TOP | Graphics.LEFT);
            	g.setColor(255,255,255);
            	// Roughly two items are added per list entry (label plus separator), so
            	// itemCount/2 counts entries shown; with 4 entries the step is 90/4=22, and 5
            	// items give 2*22=44 pixels revealed.
            	g.fillRect(146+(getItemCount()/2)*((90)/listSize),225,90-(getItemCount()/2)*((90)/listSize),7);
        	}
    		else
    		if(loading)
    		{
    		// Cleared on paint, so the loading text shows only until the next repaint unless
    		// indexOf sets it again.
    		loading=false;
            g.setColor(0x000000);
            g.drawString("正在加载图片...",1,219,Graphics.TOP | Graphics.LEFT);
            g.setColor(255,255,255);
            g.fillRect(146+(getItemCount()/2)*((90)/listSize),225,90-(getItemCount()/2)*((90)/listSize),7);
    		}
    		//进度条结束
      }
    }
 	public void commandAction (Command c,Displayable d)
  	{
   		if (c == quitCommand) 
   		{
   		 iApp.exitApp();
    	} 
   		else if (c == exitCommand) 
    	{
    	 iApp.exitApp();
    	} 
    	else if (c == leaveCommand) 
    	{
     	iApp.exitApp();//退出程序
    	}
    	else if(c==helpCommand)
    	{
       	// A new back command is built each time and attached to the form created next.
       	backCommand=new Command("返回",Command.OK,1);
       	createBackForm("帮助",InfoText.usageNotice);
      	}
    
       else if(c==aboutCommand)
    	{
       	backCommand=new Command("返回",Command.OK,1);
       	createBackForm("关于",InfoText.copyrightNotice);
      	}
        else if (c == confirmCommand) 
    	{
     	// Confirm is only offered when "mainlist" holds a saved list, so the screen rebuilds from
     	// that cached text instead of the failed fetch.
     	iApp.setScreen(this);
     	removeCommand(confirmCommand);
     	removeCommand(exitCommand);
		recordHelper.openStore(listStore);
    	listData = recordHelper.getRecordString(1);
    	recordHelper.closeStore();
    	parseList();
    	// Drops labels added before the failure but keeps the title at index 0, so loadImages does
    	// not add duplicates.
    	while(itemCount>1)//去掉出错前已加入的列表项,只留标题
    	removeItemAt(itemCount-1);
        loadImages();
    	}
    	 else if(c==updateCommand)
    	{
       	removeCommand(updateCommand);
	   	// A new MainScreen sets itself as the screen and starts its own list fetch.
	   	iApp.menuScreen=new MainScreen();//主列表
      	}
      	else
        if (c == backCommand) 
    	{
     	removeCommand(backCommand);
     	iApp.setScreen(this);

    	}
  	}
	public void onEvent(Object source,int eventType) 
 	{
     	// Labels carry four leading spaces before the name, so both sides are trimmed before
     	// comparing; with no match the selected fields keep their old values.
     	String temp=((mmae.ui.ImageLabel)source).getText();
  		for (int i=0;i<listSize; i++) 
		{
	      	if (itemNames[i].trim().compareTo(temp.trim())==0) 
			{
		     selectedId= itemIds[i];
		     selectedName = itemNames[i];
		     selectedValue = itemValues[i];
	    	 break;
		  	}
		} 
    System.gc();
	// The static selected fields must be set before this form is built.
	iApp.currentPanel=new SubListForm();
	}
	/**
	 * Drops the image buffers and the fetcher so their memory can be reclaimed.
	 */
	public void release()//释放内存
	{
	imageData=null;
	downloadedBytes=null;
	currentImage=null;
	if(fetcher!=null)
    {
     fetcher.release();
    }
    fetcher = null;
    System.gc();

	}
	/**
	 * The Form sends its back command to this listener, which returns to the list.
	 */
	public Form createBackForm(String title,String message)
  	{
  	 Form form=new Form(title);
     form.append(message);
     form.addCommand(backCommand);
     form.setCommandListener(this);
     iApp.setScreen(form);
     return form;
  	}
  	public Form createLeaveForm(String title,String message)
  	{
   	 Form form=new Form(title);
   	 form.append(message);
   	 form.addCommand(leaveCommand);
   	 form.setCommandListener(this);
   	 iApp.setScreen(form);
   	 return form;
  	}
  	/**
  	 * Offers both exit and confirm, and confirm reopens the cached list.
  	 */
  	public Form createExitForm(String title,String message)
  	{
   	 Form form=new Form(title);
   	 form.append(message);
   	 form.addCommand(exitCommand);
   	 form.addCommand(confirmCommand);
   	 form.setCommandListener(this);
   	 iApp.setScreen(form);
   	 return form;
  	}
  	/**
  	 * exit, leave, confirm and back stay null until a failure or help/about form creates them.
  	 */
  	Command quitCommand,exitCommand,leaveCommand,confirmCommand,helpCommand,aboutCommand,updateCommand,backCommand;
  	/**
  	 * listSize is the count from the first segment of listData.
  	 */
  	int listSize;//总数
  	int[] itemIds;
  	String idString;
  	/**
  	 * The item arrays are indexed by list position; imagePositions and itemKeys are indexed by
  	 * record order in ImagePos, slot i being record i+1.
  	 */
  	String[] itemNames,itemValues,itemKeys,imagePositions,rawItems,itemIdStrings;
  	String listStore="mainlist";
  	RecordStoreManager recordHelper=new RecordStoreManager();
  	/**
  	 * Field initializers run before the constructor body, so the image is loaded by the time the
  	 * title label uses it.
  	 */
  	Image titleImage = iApp.loadImage("/title.png");
   	public void onEvent(int msg,int progress)
	{
  		switch(msg)
      	{
		case 1://数据获取完成
     	// On completion, an image download takes this branch and a list fetch takes the connecting
     	// branch below.
     	if(downloading)
      	{
			//使用过的指针赋为null
       	currentImage=null;
       	recordHelper.openStore(imageBytesStore);
       	downloadedBytes = fetcher.getData();
		// A negative record id is treated as a storage failure.
		recordIndex=recordHelper.addByteRecord(downloadedBytes);
		recordHelper.closeStore();
		if(recordIndex<0)
		{
		 	showProgress=false;
    		 downloading=false;
    		 loading=false;
	 		recordHelper.openStore(listStore);
    		// With no saved list there is nothing to fall back to, so only the leave form is
    		// offered; otherwise the exit form also lets the user browse the cache.
    		int num = recordHelper.getRecordCount();
    		recordHelper.closeStore();
	  	if(num==0)
      	{
       	leaveCommand=new Command("离开",Command.OK,1);
       	createLeaveForm("手机存储空间已满!","您的手机中存储了太多的内容!请您先离开程序整理一下您的存储空间,过一会儿再回来吧!");
       	break;
      	}
      	else
      	{
       	exitCommand=new Command("退出",Command.OK,1);
       	confirmCommand=new Command("确认",Command.EXIT,1);
       	createExitForm("手机本地存储空间不足!","您可以按退出键先离开程序去整理一下您的存储空间,过一会再回来!同时您也可以点击确认键,进入程序的最近一次正常状态下,手动删除一些存在手机本地的图片!在获得足够的存储空间后,如果您希望立即更新一下图片内容,您可以点击主界面上的立即更新键!");
      	}
		break;
		}
		int imagePosIndex=0;
		recordHelper.openStore(imagePosStore);
		// Links the item to its bytes; item 12 stored at record 5 gives "12\75\7", where segment 1
		// is the key and segment 2 the record id.
		imagePosIndex=recordHelper.addStringRecord(imageKey+"\7"+recordIndex+"\7" );
		recordHelper.closeStore();
		if(imagePosIndex<0)
		{
		 	showProgress=false;
    		downloading=false;
    		loading=false;
			recordHelper.openStore(listStore);
    		int num = recordHelper.getRecordCount();
    		recordHelper.closeStore();
			if(num==0)
      		{
       		leaveCommand=new Command("离开",Command.OK,1);
       		createLeaveForm("手机存储空间已满!","您的手机中存储了太多的内容!请您先离开程序整理一下您的存储空间,过一会儿再回来吧!");
       		break;
      		}
      		else
      		{
       		exitCommand=new Command("退出",Command.OK,1);
       		confirmCommand=new Command("确认",Command.EXIT,1);
      	 	createExitForm("手机本地存储空间不足!","您可以按退出键先离开程序去整理一下您的存储空间,过一会再回来!同时您也可以点击确认键,进入程序的最近一次正常状态下,手动删除一些存在手机本地的图片!在获得足够的存储空间后,如果您希望立即更新一下图片内容,您可以点击主界面上的立即更新键!");
			}
        break;
		}
		try
	    {
         // If decoding fails, currentImage stays null (cleared above) and the label is built
         // without an image.
         currentImage=Image.createImage(downloadedBytes,0,downloadedBytes.length);
		}
  		catch(IllegalArgumentException e)
	 	{
		System.out.println(e.getMessage());
		}
		// The first label gets a different vertical alignment, and the last gets no separator line
		// after it.
		if(currentIndex==0)
		{
		imageItem=new mmae.ui.ImageLabel(currentImage,null,currentImage,"    "+itemNames[currentIndex],184,38);
    	imageItem.setImageAlign(512);
    	imageItem.setVerticalAlign(11,8);
    	imageItem.setAlign(0,26);
    	addItem(imageItem);  
    	imageItem.setListener(this);
        progressItem = new mmae.ui.ImageLabel(iApp.lineImage,null,null);
      	progressItem.setVerticalAlign(11,6);
      	progressItem.setAlign(0,35);
      	addItem(progressItem); 
		}
	 	else
		if(currentIndex==listSize-1)
		{
		 imageItem=new mmae.ui.ImageLabel(currentImage,null,currentImage,"    "+itemNames[currentIndex],184,38);
    	 imageItem.setImageAlign(512);
         imageItem.setVerticalAlign(11,5);
    	 imageItem.setAlign(0,26);
    	 addItem(imageItem);  
    	 imageItem.setListener(this);
		}
		else
		{
     	imageItem=new mmae.ui.ImageLabel(currentImage,null,currentImage,"    "+itemNames[currentIndex],184,38);
    	imageItem.setImageAlign(512);
    	imageItem.setVerticalAlign(11,5);
    	imageItem.setAlign(0,26);
    	addItem(imageItem);  
    	imageItem.setListener(this);
		progressItem = new mmae.ui.ImageLabel(iApp.lineImage,null,null);
      progressItem.setVerticalAlign(11,6);
      progressItem.setAlign(0,35);
      addItem(progressItem); 
		}
		layoutItems();
		// Once the last item is shown, the list is complete, so the list text is saved and stale
		// data removed.
		if(currentIndex==listSize-1)
		{
		downloading=false;
		showProgress=false;
    	loading=false;
		repaint(); 
		int a=0,b=0;
		//存入数据 mainlist
		recordHelper.openStore(listStore); 
        b=recordHelper.getRecordCount();
		recordHelper.closeStore();
	     // The list text always sits at record 1: added when the store is empty, overwritten
	     // otherwise.
	     if(b==0)
    	 { 
			recordHelper.openStore(listStore); 
      		a = recordHelper.addStringRecord(listData);//把处理过的放进去
       		recordHelper.closeStore();
       		if(a<0)
       		{
        	leaveCommand=new Command("离开",Command.OK,1);
            createLeaveForm("手机存储空间已满!","您的手机中存储了太多的内容!请您先离开程序整理一下您的存储空间,过一会儿再回来吧!");
            break;
       		}
    	 }
    	else
   		 {
		recordHelper.openStore(listStore);
      	a=recordHelper.setRecordString(1,listData);
       	recordHelper.closeStore();
              if(a<0)
              {
                 exitCommand=new Command("退出",Command.OK,1);
                 confirmCommand=new Command("确认",Command.EXIT,1);
                 createExitForm("手机本地存储空间不足!", "您可以按退出键先离开程序去整理一下您的存储空间,过一会再回来!同时您也可以点击确认键,进入程序的最近一次正常状态下,手动删除一些存在手机本地的图片!在获得足够的存储空间后,如果您希望立即更新一下图片内容,您可以点击主界面上的立即更新键!");
               	break;
              			}
    		
      	}
        // Runs only after the new list has been saved, so cleanup matches what is stored.
        removeStaleRecords();
       }
      // Continues the scan after the downloaded item, showing cached images until the next missing
      // one starts another download.
      currentIndex++;
      for(int i=currentIndex;i<listSize;i++)
      {
       matchIndex = indexOf(itemIds[i], itemKeys);
       
       if(matchIndex<0)
       	{
         currentIndex=i;
         imageKey=itemIds[i];
		 downloading=true;
		 startImmediate();
         break;
       	}
       	else
        {
        // Cleared while cached items are shown; it is set again only if another image is missing.
        if(downloading)
        	{
      		downloading=false;
        	}
	    // Segment 2 of the position record is the ImageBytes record id.
	    idString=StringUtil.getNthSegment(imagePositions[matchIndex],2,"\7").trim();
	   recordHelper.openStore(imageBytesStore);
	   imageData=recordHelper.getRecordBytes(Integer.valueOf(idString).intValue());
       recordHelper.closeStore();
	   try
	   {
       currentImage=Image.createImage(imageData,0,imageData.length);
		}
	   catch(IllegalArgumentException e)
	   {
		 System.out.println(e.getMessage());
	   }
        	// Only the last label skips the separator, and the first item is never reached in this
        	// loop because currentIndex is at least 1 here.
        	if(i==listSize-1)
 			{
		 	imageItem=new mmae.ui.ImageLabel(currentImage,null,currentImage,"    "+itemNames[i],184,38);
    	 	imageItem.setImageAlign(512);
            imageItem.setVerticalAlign(11,5);
    	 	imageItem.setAlign(0,26);
    	 	addItem(imageItem);  
    	 	imageItem.setListener(this);
			}
	 		else
			{
     		imageItem=new mmae.ui.ImageLabel(currentImage,null,currentImage,"    "+itemNames[i],184,38);
    		imageItem.setImageAlign(512);
            imageItem.setVerticalAlign(11,5);
    		imageItem.setAlign(0,26);
    		addItem(imageItem);  
    		imageItem.setListener(this);
      		progressItem =new mmae.ui.ImageLabel(iApp.lineImage,null,null);
      		progressItem.setVerticalAlign(11,6);
      		progressItem.setAlign(0,35);
      		addItem(progressItem);
      		layoutItems();
			}
        	if(i==listSize-1)
 			{
 			loading=false;
			showProgress=false;
    		repaint(); 
			int a=0,b=0;
			//存入数据 mainlist
			recordHelper.openStore(listStore);
        	b=recordHelper.getRecordCount();
			recordHelper.closeStore();
	   	 	if(b==0)
    	 	{ 
				recordHelper.openStore(listStore); 
      	  		a = recordHelper.addStringRecord(listData);//把处理过的放进去
       			recordHelper.closeStore();
				if(a<0)
      			{
         		leaveCommand=new Command("离开",Command.OK,1);
         		createLeaveForm("手机存储空间已满!","您的手机中存储了太多的内容!请您先离开程序整理一下您的存储空间,过一会儿再回来吧!");
          		break;
       			}
    	 	}
    	 	else
    	 	{
      		recordHelper.openStore(listStore);
      	 	a=recordHelper.setRecordString(1,listData);
       		recordHelper.closeStore();
	
        	if(a<0)
        	{
              exitCommand=new Command("退出",Command.OK,1);
              confirmCommand=new Command("确认",Command.EXIT,1);
              createExitForm("手机本地存储空间不足!", "您可以按退出键先离开程序去整理一下您的存储空间,过一会再回来!同时您也可以点击确认键,进入程序的最近一次正常状态下,手动删除一些存在手机本地的图片!在获得足够的存储空间后,如果您希望立即更新一下图片内容,您可以点击主界面上的立即更新键!");
              break;
        	}
    		
        	}
        
       		removeStaleRecords();
        	}
     	}
      	}//end of loop
      	// Leaves the switch so an image completion never reaches the list branch below.
      	break;
      	}
     // The list text has arrived: parse it into the item arrays, then show cached images and start
     // any download.
     if(connecting)
     {
   		connecting=false;
   	  	listData=fetcher.getResult();
   	  	parseList();
   	  	loadImages();
	 }
     break;
       	// Redraws the bar from the fetcher's current progress.
       	case 2://进度更新
	 		repaint();
         	break;
		// Codes 3 and 101 share the network failure handling.
		case 3://连接失败
		case 101:
        	showProgress=false;		
    		downloading=false;
    		connecting=false;
			recordHelper.openStore(listStore);
    		int number = recordHelper.getRecordCount();
    		recordHelper.closeStore();
			if(number==0)
    		{
     		leaveCommand=new Command("离开",Command.OK,1);
             createLeaveForm("网络连接故障!","无法通畅地连接网络!请您先离开程序,过一会儿再进来试试看吧!您选择的连接方式若不为连接互联网,请改用此方式!");
             break;
    		}
    		else
    		{exitCommand=new Command("退出",Command.OK,1);
     		confirmCommand=new Command("确认",Command.EXIT,1);
     		createExitForm("网络连接故障!", "看来现在网络不太畅通呦!点击确认键,您可以浏览保存在手机中的内容!您也可以点击退出键先离开程序,过一会再试试!您选择的连接方式若不为连接互联网,请改用此方式!");
    		}
  			break;
      default:
      		break;
    }
}
/**
 * The text holds "\7" segments: the count, then one id and one "name,value" per item, so
 * "2\75\7A,x\79\7B,y" gives ids {5,9}, names {A,B} and values {x,y}.
 */
public void parseList()
{
listSize = Integer.valueOf(StringUtil.getNthSegment(listData,1,"\7").trim()).intValue();       //取总数
itemIds=new int[listSize];
itemIdStrings=new String[listSize];
rawItems=new String[listSize];
itemNames=new String[listSize];
itemValues=new String[listSize];
for (int i=0;i<listSize;i+=1)
		    {
        	// Item i has its id in segment 2i+2 and its text in segment 2i+3, since segment 1 is
        	// the count.
        	itemIds[i]=Integer.valueOf(StringUtil.getNthSegment(listData,i*2+2,"\7").trim()).intValue();
			// Decimal id strings used by removeStaleRecords when it checks which stored ids are
			// still listed.
			itemIdStrings[i]=String.valueOf(itemIds[i]);	
			rawItems[i] =StringUtil.getNthSegment(listData,i*2+2+1,"\7").trim();
		    itemNames[i]=StringUtil.getNthSegment(rawItems[i],1,",").trim(); 
		    itemValues[i]=StringUtil.getNthSegment(rawItems[i],2,",").trim();
		    }
}
/**
 * Scans the list in order, showing cached images, and stops at the first item without one, handing
 * it to the downloader; if all are cached it finishes on the last item.
 */
public void loadImages()

{	
   // Read again on each call so keys match the current ImagePos contents.
   imagePositions=readRecords(imagePosStore);    //存在情况
   itemKeys=stripPrefixes(imagePositions);         //就是生成一组itemkey;
   for(int i=0;i<listSize;i+=1)
   {
    // indexOf also sets or clears loading, which chooses the loading message in paint.
    matchIndex = indexOf(itemIds[i], itemKeys);          //[i]在总集合里的id比对
    
    if(matchIndex<0)
   {
    currentIndex=i;
	imageKey=itemIds[i];
	downloading=true;
	startImmediate();
	break;
   }
    // Cleared so a failed decode does not show the previous item's image.
    currentImage=null;           //在RMS里下载的处理！
    idString=StringUtil.getNthSegment(imagePositions[matchIndex],2,"\7").trim();
    recordHelper.openStore(imageBytesStore);
    imageData=recordHelper.getRecordBytes(Integer.valueOf(idString).intValue());
    recordHelper.closeStore();
	try
	{
      currentImage=Image.createImage(imageData,0,imageData.length);
	  }
	catch(IllegalArgumentException e)
	   {
		 System.out.println(e.getMessage());
	   }
    if(i==0)
	{
     imageItem=new mmae.ui.ImageLabel(currentImage,null,currentImage,"    "+itemNames[i],184,38);
    	imageItem.setImageAlign(512);
    	imageItem.setVerticalAlign(11,8);
    	imageItem.setAlign(0,26);
    	addItem(imageItem);  
    	imageItem.setListener(this);
      progressItem = new mmae.ui.ImageLabel(iApp.lineImage,null,null);
      progressItem.setVerticalAlign(11,6);
      progressItem.setAlign(0,35);
      addItem(progressItem); 
	}
	else
	if(i==listSize-1)
	{
	 imageItem=new mmae.ui.ImageLabel(currentImage,null,currentImage,"    "+itemNames[i],184,38);
    	 imageItem.setImageAlign(512);
         imageItem.setVerticalAlign(11,5);
    	 imageItem.setAlign(0,26);
    	 addItem(imageItem);  
    	 imageItem.setListener(this);
	}
	else
	{
     imageItem=new mmae.ui.ImageLabel(currentImage,null,currentImage,"    "+itemNames[i],184,38);
    	imageItem.setImageAlign(512);
         imageItem.setVerticalAlign(11,5);
    	imageItem.setAlign(0,26);
    	addItem(imageItem);  
    	imageItem.setListener(this);
      progressItem = new mmae.ui.ImageLabel(iApp.lineImage,null,null);
      progressItem.setVerticalAlign(11,6);
      progressItem.setAlign(0,35);
      addItem(progressItem); 
      
	 }
	 layoutItems();
     if(i==listSize-1)
     {
	 loading=false;
  	 showProgress=false;
     downloading=false;
     repaint(); 
	 int a=0,b=0;
       //存入数据 mainlist
	 recordHelper.openStore(listStore); 
         b=recordHelper.getRecordCount();
	 recordHelper.closeStore();
	   if(b==0)
    	 { 
	 	 recordHelper.openStore(listStore); 
      		 a = recordHelper.addStringRecord(listData);//把处理过的放进去
       	 recordHelper.closeStore();
		 		if(a<0)
      			 {
        		 leaveCommand=new Command("离开",Command.OK,1);
        		 createLeaveForm("手机存储空间已满!","您的手机中存储了太多的内容!请您先离开程序整理一下您的存储空间,过一会儿再回来吧!");
         	break;
       			 }
    	 }
    	else
    	{
      	recordHelper.openStore(listStore);
      	a=recordHelper.setRecordString(1,listData);
       	recordHelper.closeStore();
			if(a<0)
			{
          	exitCommand=new Command("退出",Command.OK,1);
         	confirmCommand=new Command("确认",Command.EXIT,1);
         	createExitForm("手机本地存储空间不足!", "您可以按退出键先离开程序去整理一下您的存储空间,过一会再回来!同时您也可以点击确认键,进入程序的最近一次正常状态下,手动删除一些存在手机本地的图片!在获得足够的存储空间后,如果您希望立即更新一下图片内容,您可以点击主界面上的立即更新键!");
          		break;
        	}
       }
       
       removeStaleRecords();
      }//end of last
    }//end of for loop
}

/**
 * The first pass deletes per-list stores for ids in "Date" that are no longer listed; the second
 * marks images of unlisted items as "null".
 */
public void removeStaleRecords()
{
String dateStore="Date",subStorePrefix="sublist";
String imagePosPrefix="SImagePos";
String imageBytesIdxPrefix="SImageBytes";
String[] listIds=null;
listIds=readRecords(dateStore);
listIds=stripPrefixes(listIds);
for(int i=0;i<listIds.length;i+=1)
{
  int index=0;//itemIds的下标
  // Entries already marked "null" keep index 0 and are skipped.
  if (listIds[i].compareTo("null")!=0)
  {
   index = indexOf(Integer.valueOf(listIds[i]).intValue(), itemIdStrings);
  }
  if (index==-1)
   {
	String panoramaIds[];
	int k;
	// The SImagePos store for that id names further stores, each of which is deleted in turn.
	panoramaIds=readRecords(imagePosPrefix+listIds[i]);
	panoramaIds=stripPrefixes(panoramaIds);
	for(k=0;k<panoramaIds.length;k+=1)
	{
	RecordStoreManager.deleteStore(panoramaIds[k]);
	}
	RecordStoreManager.deleteStore(subStorePrefix+listIds[i]);
	RecordStoreManager.deleteStore(imagePosPrefix+listIds[i]);
	RecordStoreManager.deleteStore(imageBytesIdxPrefix+listIds[i]);
	recordHelper.openStore(dateStore);
    // Writes "null" rather than deleting, so record ids stay aligned with array index i+1.
    recordHelper.setRecordString(i+1, "null");
    recordHelper.closeStore();
}
}
for(int i=0;i<itemKeys.length;i+=1)
{
  int index=0;
  if (itemKeys[i].compareTo("null")!=0)
  {
	  index = indexOf(Integer.valueOf(itemKeys[i]).intValue(), itemIdStrings);
  }
  if (index==-1)
   {
    // Image records are overwritten with "null", not deleted, so record ids held in other ImagePos
    // entries stay valid.
    idString=StringUtil.getNthSegment(imagePositions[i],2,"\7").trim();
	recordHelper.openStore(imageBytesStore);
    recordHelper.setRecordString(Integer.valueOf(idString).intValue(),"null");
    recordHelper.closeStore();
	recordHelper.openStore(imagePosStore);
	recordHelper.setRecordString(i+1, "null");
    recordHelper.closeStore();
}
}
}
/**
 * Compares the decimal form of item with each entry; the result also sets loading to show whether
 * a cached match was found.
 */
public int indexOf(int item, String[] array)
{
// An empty array, as when no images are cached yet, always misses.
if (array.length==0)
   {
    loading=false;
	return -1; 
   }
 for (int i=0; i<array.length; i+=1)
   {
    if ( String.valueOf(item).compareTo(array[i])==0) 
	{
     loading=true;
	 return i;
	}
   }
   loading=false;
return -1;
}
public String[] readRecords(String recordStore)
{
   String[] result = null;
   try
    {
	 // Passing true creates the store if it is absent, so a missing store reads as zero records.
	 RecordStore rs = RecordStore.openRecordStore(recordStore, true);
     result = new String[rs.getNumRecords()];
     for (int i = 0; i < result.length; i+=1)
      {
       // Array slot i holds record i+1, which assumes record ids run from 1 without gaps.
       result[i] = new String(rs.getRecord(i + 1));
      }
     rs.closeRecordStore();
	 return result;
    }
  catch (Exception e)
    {
    System.out.println(e.getMessage());
    // Any failure is treated as an empty store.
    result=new String[0];//读不出就当作没有记录
    }
return result;
}
/**
 * Keeps only the part before the first "\7", so "12\75\7" becomes "12".
 */
public String[] stripPrefixes(String[] items)
{
   int n=items.length;
   String[] result = new String[n];
   for (int i = 0; i<n; i+=1)
    {
   if (items[i]!="null")
	{
	result[i] =StringUtil.getNthSegment(items[i],1,"\7").trim();
	}
	else
	result[i] =items[i];
	}
   return result;
}
}
