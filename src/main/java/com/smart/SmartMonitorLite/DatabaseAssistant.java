/*
 * Exports every entry of an SQLite database's sqlite_master to a hand-built XML file and restores
 * two tables, bytes and list, from such a file. exportData walks sqlite_master and hands each name
 * to exportTable, which streams rows through Exporter as nested export-database, table, row and
 * col elements. importData uses Importer to pull-parse a file into in-memory lists of BytesStruct
 * and DataStruct, then replaces the contents of those two tables. The export header carries the
 * database path, version and a millisecond timestamp joined by hyphens, and the import reads that
 * timestamp back to set needReset.
 */
package com.smart.SmartMonitorLite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DatabaseAssistant
{
    private static final boolean DEBUG = false;
    private Context _ctx = null;
    private SQLiteDatabase _db = null;
    /**
     * Set by Importer: true when the backup predates the last boot, false otherwise; the Importer
     * constructor clears it first.
     */
    public boolean needReset;
    private String file;
    
    /**
     * Resolved once per instance from the external storage root.
     */
    private final String EXPORT_FILE_PATH = android.os.Environment.getExternalStorageDirectory() + "/SmartMonitorBackup";
    
    public DatabaseAssistant(Context ctx, SQLiteDatabase db, String filename)
    {
        _ctx = ctx;
        _db = db;
        file = filename;
    }

    private Exporter _exporter;

    

    public void exportData()
    {
        try
        {
        	// mkdir's result is not checked; a failure shows up as an IOException from the file
        	// calls that follow.
        	File dir = new File(EXPORT_FILE_PATH);
			if (!dir.exists())
				dir.mkdir();
			File f = new File(dir, file);
			// An existing file of the same name is kept and then truncated by FileOutputStream, so
			// reusing a name overwrites that backup.
			f.createNewFile();
            _exporter = new Exporter(new BufferedOutputStream(new FileOutputStream(f)));
            
            // add database info
            String dbInfo = _db.getPath() + "-" + _db.getVersion() + "-" + System.currentTimeMillis();
            _exporter.startDbExport(dbInfo);
            
            // get table names
            Cursor cur = _db.rawQuery("SELECT * FROM sqlite_master", null);
            if(cur.moveToFirst())
            {
            	do{
            		String tableName = cur.getString(cur.getColumnIndex("name"));
            		// These two are kept by Android and SQLite themselves, so they are left out.
            		if(tableName.equals("android_metadata") || tableName.equals("sqlite_sequence"))
            			continue;
            		exportTable(tableName);
            	} while(cur.moveToNext());
            }
            
            cur.close();
            // The closing element must be written before close, which also flushes the buffered
            // bytes to the file.
            _exporter.endDbExport();
            _exporter.close();
            
        }
        catch (IOException e)
        {
            Log.e("SmartMonitorLite", "IO exception", e);
        }
        catch (NullPointerException ne)
        {
            Log.e("SmartMonitorLite", "NULL exception", ne);
        }
    }

    private void exportTable(String tableName) throws IOException
    {
        // get everything from table
    	_exporter.startTable(tableName);
        // getString returns numbers as text, so every value is written as a string.
        Cursor cur = _db.rawQuery("select * from " + tableName, null);
        int numcols = cur.getColumnCount();
        // move through the table, creating rows
        // and adding each column with name and value
        // to the row
        if (cur.moveToFirst())
        {
            do
            {
                // build the row
            	_exporter.startRow();
                // for each column, add to the row
                String name;
                String val;
                for (int idx = 0; idx < numcols; idx++)
                {
                    name = cur.getColumnName(idx);
                    val = cur.getString(idx);
                    // Only "&" is escaped; a NULL column value makes contains throw, which
                    // exportData catches and logs, ending the export.
                    if(val.contains("&"))
                    	val = val.replace("&", "&amp;");
                    _exporter.addColumn(name, val);
                }
                // tell exporter we are done with this row
                _exporter.endRow();
            } while (cur.moveToNext());
        }
        cur.close();
        _exporter.endTable();
    }

    
    /**
     * Returns true only when the file parses and the tables are rewritten; an IOException is
     * swallowed and gives false, and a parse failure leaves the database untouched.
     */
    boolean importData()
    {
    	// file is opened here as a path as given, whereas export places it under EXPORT_FILE_PATH.
    	Importer _importer = new Importer(file);
    	boolean restored = false;
    	try
        {
            restored = _importer.parseXml();
            if (restored)
            {
            	// restoreDB returns true on each of its paths, so restored stays true once parsing
            	// succeeds.
            	restored &=_importer.restoreDB();
            }
          
        }
        catch (IOException e)
        { /* ignore */}

        return restored;
    }
    
    /**
     * Export data to XML format
     */
    class Exporter
    {
        /**
         * Elements are written as raw bytes with single-quoted attributes and no XML declaration;
         * well-formed output relies on callers pairing each start with its end.
         */
        private static final String START_DB = "<export-database name='";
        private static final String CLOSING_WITH_TICK = "'>";
        private static final String END_DB = "</export-database>";

        private static final String START_TABLE = "<table name='";
        private static final String END_TABLE = "</table>";

        private static final String START_ROW = "<row>";
        private static final String END_ROW = "</row>";

        private static final String START_COL = "<col name='";
        private static final String END_COL = "</col>";

        private BufferedOutputStream _bos = null;

        public Exporter() throws FileNotFoundException
        {
            this(new BufferedOutputStream(_ctx.openFileOutput(
                    "/sdcard/SmartMonitorBackup" + file, Context.MODE_WORLD_READABLE)));
        }

        public Exporter(BufferedOutputStream bos)
        {
            _bos = bos;
        }

        public void close() throws IOException
        {
            if (_bos != null)
                _bos.close();

        }

        public void startDbExport(String dbName) throws IOException
        {
            String stg = START_DB + dbName + CLOSING_WITH_TICK;
            // getBytes uses the platform default charset.
            _bos.write(stg.getBytes());
        }

        public void endDbExport() throws IOException
        {
            _bos.write(END_DB.getBytes());
        }

        public void startTable(String tableName) throws IOException
        {
            String stg = START_TABLE + tableName + CLOSING_WITH_TICK;
            _bos.write(stg.getBytes());
        }

        public void endTable() throws IOException
        {
            _bos.write(END_TABLE.getBytes());
        }

        public void startRow() throws IOException
        {
            _bos.write(START_ROW.getBytes());
        }

        public void endRow() throws IOException
        {
            _bos.write(END_ROW.getBytes());
        }

        public void addColumn(String name, String val) throws IOException
        {
            // Example: name "amount" and value "5" produce <col name='amount'>5</col>.
            String stg = START_COL + name + CLOSING_WITH_TICK + val + END_COL;
            _bos.write(stg.getBytes());
        }

    }
    
    class Importer
    {
    	private String restoreFile;

    	/**
    	 * Filled by parseXml and read by restoreDB, so parseXml must succeed first.
    	 */
    	ArrayList <BytesStruct> bytesList;
    	ArrayList <DataStruct> dataList;
    	
        private final String TAG_XML_TITLE = "export-database";
        private final String TAG_XML_TITLE_VALUE = "com.smart.SmartMonitor";
        private final String TAG_TABLE_NAME = "table";
        private final String TAG_ROW_DIVIDER = "row";
        private final String TAG_COL_DIVIDER = "col";
        
        /**
         * Values for table_flag; 0 means the current table's columns are ignored.
         */
        private final int FLAG_BYTES = 1;
        private final int FLAG_LIST = 2;
        Importer(String file)
        {
        	restoreFile = file;
        	needReset = false;
        }
        
        private boolean parseXml() throws IOException
        {
        	try
        	{
        		// xml file parser
        		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        		XmlPullParser xpp = factory.newPullParser();
        		FileReader input;
        		try
        		{
        			input = new FileReader(restoreFile);
        		} catch (FileNotFoundException e)
        		{
        		 	return false;
        		}
        		xpp.setInput(input);

        		int eventType = xpp.getEventType();
        		bytesList = new ArrayList<BytesStruct>();
        		dataList = new ArrayList<DataStruct>();
        		// These hold values across rows, so a column missing from a row keeps the previous
        		// row's value or the initial one.
        		int table_flag = 0;
        		int id = 0;
        		String dev = null;
        		String bytes_type = null;
        		double amount = 0;
        		String date = null;
        		//for list table
        		int num = 0;
        		// alert starts at 1, unlike the other fields, which start at 0 or null.
        		int alert = 1;
        		int flag = 0;
        		while (eventType != XmlPullParser.END_DOCUMENT)
        		{
        			if (eventType == XmlPullParser.START_TAG)
        			{
        				String tag = xpp.getName();
        				//title
        				if (TAG_XML_TITLE.equals(tag))
        				{
        					// a backup older than the current uptime needs a reset
        					String value_name = xpp.getAttributeValue(0);
        					// Index 0 assumes the name attribute comes first, as the exporter
        					// writes it.
        					if (!value_name.contains(TAG_XML_TITLE_VALUE))
        						return false;
        					try
        					{
	        					long backuptime = Long.parseLong(value_name.split("-")[2]);
	        					long timenow = System.currentTimeMillis();
	        					long uptime = SystemClock.elapsedRealtime();
	        					// Example: backup time 1000, now 9000 and uptime 5000 give 8000 >
	        					// 5000, so the backup predates the boot and needReset becomes
	        					// true.
	        					if(timenow-backuptime>uptime)
	        						needReset = true;
	        					else
	        						needReset = false;
        					}catch(Exception e){
        						Log.e("SmartMonitorLite", e.toString());
        						return false;
        					}

        				}
        				//table
        				else if (TAG_TABLE_NAME.equals(tag))
        				{
        					String value_name = xpp.getAttributeValue(0);
        					if ("bytes".equals(value_name))
        					{
        						table_flag = FLAG_BYTES;
        					} else if ("list".equals(value_name))
        					{
        						table_flag = FLAG_LIST;
        					}else
        						table_flag = 0;

        				}
        				//column
        				else if (TAG_COL_DIVIDER.equals(tag))
        				{
//        					eg: <col name = 'column'>value
        					String value_name = xpp.getAttributeValue(0);
        					if (FLAG_BYTES == table_flag)
        					{
        						if ("_id".equals(value_name))
        						{
        							// next() moves to the element's text event, whose text is read
        							// as the value.
        							xpp.next();
        							id = Integer.parseInt(xpp.getText());
        						} else if ("dev_type".equals(value_name))
        						{
        							xpp.next();
        							dev = xpp.getText();
        						} else if ("bytes_type".equals(value_name))
        						{
        							xpp.next();
        							bytes_type = xpp.getText();
        						} else if ("amount".equals(value_name))
        						{
        							xpp.next();
        							amount = Double.parseDouble(xpp.getText());
        						} else if ("date".equals(value_name))
        						{
        							xpp.next();
        							date = xpp.getText();
        						}                               
        					} else if (FLAG_LIST == table_flag)
        					{
        						if ("g_id".equals(value_name))
        						{
        							xpp.next();
        							id = Integer.parseInt(xpp.getText());
        						} else if ("num".equals(value_name))
        						{
        							xpp.next();
        							num = Integer.parseInt(xpp.getText());
        						} else if ("amount".equals(value_name))
        						{
        							xpp.next();
        							amount = Double.parseDouble(xpp.getText());
        						} else if ("alert".equals(value_name))
        						{
        							xpp.next();
        							alert = Integer.parseInt(xpp.getText());
        						} else if ("flag".equals(value_name))
        						{
        							xpp.next();
        							flag = Integer.parseInt(xpp.getText());
        						}
        						else if ("datetype".equals(value_name))
        						{
        							xpp.next();
        							date = xpp.getText();
        						}
        					}
        				}
        			} else if (eventType == XmlPullParser.END_TAG)
        			{
        				String tag = xpp.getName();
        				if (TAG_TABLE_NAME.equals(tag))
        				{
        					// Leaving a table resets the flag, so later columns are ignored until
        					// the next known table starts.
        					table_flag = 0;
        				} else if (TAG_ROW_DIVIDER.equals(tag))
        				{
        					// Each row end snapshots the current field values into a new struct.
        					if (FLAG_BYTES == table_flag)
        					{
        						bytesList.add(new BytesStruct(id, dev, bytes_type, amount, date));
        					} else if (FLAG_LIST == table_flag)
        					{
        						dataList.add(new DataStruct(id, num, amount, alert, flag, date));
        					}
        				}
        			}
        			eventType = xpp.next();
        		}
        		
        	}catch (XmlPullParserException e1)
        	{
        		// Any parser error rejects the whole file; nothing is written, because restoreDB
        		// runs only after a successful parse.
        		return false;
        	}
        	return true;
        	
        }
        
        private boolean restoreDB()
        {
        	
        	ContentValues values = new ContentValues();
        	
    		// Each table is emptied before inserting, so restored rows replace rather than merge,
    		// and an empty list leaves the table empty.
    		_db.execSQL("delete from bytes");
        	if(bytesList.size() >0)
        	{
        		for(BytesStruct bs:bytesList)
        		{
        			values.put("_id", bs.id);
        			values.put("dev_type", bs.dev);
        			values.put("amount", bs.amount);
        			values.put("bytes_type", bs.bytes_type);
        			values.put("date", bs.date);
					_db.insert("bytes", null, values);
        			// One ContentValues is reused, so it must be cleared after each insert.
        			values.clear();
        		}
        	}
        
        _db.execSQL("delete from list");
        if(dataList.size() >0)
        {
        	for(DataStruct ds:dataList)
        	{
        		values.put("g_id", ds.id);
        		values.put("num", ds.num);
        		values.put("amount", ds.amount);
        		values.put("alert", ds.alert);
        		values.put("flag", ds.flag);
        		// The parsed date field is stored back into the datetype column.
        		values.put("datetype", ds.date);
				_db.insert("list", null, values);
        		values.clear();
        	}
        	return true;
        }
        return true;
    }
        /**
         * One parsed row of the bytes table.
         */
        class BytesStruct
        {
        	int id;
        	String dev;
        	String bytes_type;
        	double amount;
        	String date;
        	BytesStruct(int Id, String Dev, String Bytes_type, double Amount, String Date)
        	{
        		id = Id;
        		dev = Dev;
        		bytes_type = Bytes_type;
        		amount = Amount;
        		date = Date;
        	}
        }
        
        /**
         * One parsed row of the list table; id maps to g_id and date to datetype.
         */
        class DataStruct
        {
        	int id;
        	int num;
        	double amount;
        	int alert;
        	int flag;
        	String date;
        	DataStruct(int Id, int Num, double Amount, int Alert, int Flag, String Date)
        	{
        		id = Id;
        		num = Num;
        		amount = Amount;
        		alert = Alert;
        		flag = Flag;
        		date = Date;
        	}
        }

    }
    
}
