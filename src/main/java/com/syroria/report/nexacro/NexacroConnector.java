/*
 * Fetches datasets from HTTP endpoints through the Nexacro X-API client and turns them into one
 * text block per output dataset, shaped as #alias#"cells", with every cell followed by ^t and
 * every row by ^n. The two descriptor-taking getDatum methods split a packed string into entries
 * of url, request data, output mapping and type, then pass each entry to the matching per-request
 * method. The per-request methods send the request, read the reply, and write each name=alias pair
 * in turn. The filtered variant writes only aliases listed in primaryKey, and only the columns
 * named in sqlFilter.
 */
package com.syroria.report.nexacro;

import com.nexacro.xapi.data.DataSet;
import com.nexacro.xapi.data.PlatformData;
import com.nexacro.xapi.tx.PlatformHttpClient;
import com.syroria.jdf.util.UnicodeFormatter;

import java.util.StringTokenizer;

public class NexacroConnector
{
	/**
	 * Positions of the four fields inside one descriptor entry after it is split on the character
	 * with code 29.
	 */
	final int DATASET_URL = 0;
	final int DATASET_SENDDATA = 1;
	final int DATASET_OUTDATASET = 2;
	final int DATASET_TYPE = 3;

	public static void main(String[] args)
	{
		NexacroConnector dc = new NexacroConnector();
		dc.getDatum("http://localhost:8080/UbiReport/nexacro/ds001.jsp", "", 0, "dataset01=product");
	}

	/**
	 * Splits datasetInfo into entries on the character with code 28 and appends the filtered
	 * output of each entry in order; a null or empty datasetInfo gives "".
	 */
	public String getDatum(String datasetInfo, String[] primaryKey, String[] sqlFilter)
	{
		StringBuffer out = new StringBuffer();

		if((datasetInfo != null) && !datasetInfo.equals(""))
		{
			final int DATASET_DOLLARSIGN = 28;
			final int DATASET_PERIOD = 29;
			final int DATASET_VERTICALBAR = 30;
			final int DATASET_COLON = 31;
			
			String[] arr_dataset = datasetInfo.split((char)DATASET_DOLLARSIGN + "");
			
			for(int i=0; i < arr_dataset.length; i++)
			{
				// Leading or adjacent code-28 characters produce empty segments, which are skipped
				// here.
				if(!arr_dataset[i].equals(""))
				{
					String[] tmp = arr_dataset[i].split((char)DATASET_PERIOD + "");
					
					// Entries with any other field count are dropped silently; String.split
					// discards trailing empty strings, so an entry whose type field is empty has
					// length 3 and is dropped too.
					if(tmp.length == 4)
					{
						String url = tmp[DATASET_URL];
						String senddata = tmp[DATASET_SENDDATA];
						String outDataset = tmp[DATASET_OUTDATASET];
						int type = 0;
						
						if(tmp[DATASET_TYPE] != null)
						{								
							// A type that is not an integer leaves type at 0, so the request is
							// sent as XML.
							try { type = new Integer(tmp[DATASET_TYPE]); } catch (Exception e) {}
						}
						
						out.append(this.getDatum(url, senddata, type, outDataset, primaryKey, sqlFilter));
					}
				}
			}
		}

		return out.toString();
	}

	/**
	 * Returns "" for a missing url or outDataset, and also when anything thrown inside the try
	 * wipes the buffer; otherwise it returns the concatenated blocks of the written aliases.
	 */
	public String getDatum(String url, String senddata, int type, String outDataset, String[] primaryKey, String[] sqlFilter)
	{
		if(url == null || url.equals("") || outDataset == null || outDataset.equals(""))
			return "";

		final String columnSeparator = "^t";
		final String rowSeparator = "^n";

		StringBuffer out = new StringBuffer();

		PlatformData in = new PlatformData();
		// Only type 0 parses senddata; for types 1 and 2 an empty PlatformData is sent.
		if(type == 0)
			in.loadXml(senddata);

		String dataType = "";
		if(type == 0) dataType = "PlatformXml";
		else if(type == 1) dataType = "PlatformBinary";
		else if(type == 2) dataType = "PlatformSsv";

		PlatformHttpClient conn = null;

		try
		{
			conn = new PlatformHttpClient(url, dataType);

			// Send
			conn.sendData(in);

			// Receive
			PlatformData ps = conn.receiveData();

			// outDataset holds space-separated name=alias pairs; for example "dataset01=product"
			// reads dataset01 from the reply and labels it product.
			String[] arr_outDataset = outDataset.split(" ");
			String[] filteringColumnList = null;
			
			String outPutDatasetName = "";
			String outPutDatasetAlias = "";
			
		   // arr_outDataset의 내용 OUTPUT DATASET을 여러개로 사용시에 사용
		   // arr_outDatasetRow[0] 안에 outPutDatasetName, arr_outDatasetRow[1]안에 outPutDatasetAlias가 있음
		   String[] arr_outDatasetRow;
			
		   for(int i=0; i < arr_outDataset.length; i++)
		   {
		   	arr_outDatasetRow = arr_outDataset[i].split("=");
		   	
		   	// A pair without exactly one "=" is reported on the console and adds nothing to the
		   	// output.
		   	if(arr_outDatasetRow.length != 2)
		   	{
		   		System.out.println("OutDataset 설정이 잘못되었습니다. [" + outDataset + "]");
		   	}
		   	else
		   	{
			   	outPutDatasetName  = arr_outDatasetRow[0];
			   	outPutDatasetAlias = arr_outDatasetRow[1];
			   	
					filteringColumnList = null;
					
					int pl = -1;
					
					// primaryKey and sqlFilter are read as parallel arrays, so sqlFilter must have
					// an element at every index of primaryKey.
					for(int j=0; j < primaryKey.length; j++)
					{
						if(outPutDatasetAlias.equals(primaryKey[j]))
						{
							pl = j;
							
							String columnList = sqlFilter[j];
							
							if(columnList != null && !columnList.equals(""))
							{
								// The first eleven characters are dropped without checking them;
								// for example "COLUMNLIST=ID,NAME" yields the columns ID and NAME.
								// A shorter entry throws, and the catch block then empties the
								// whole result.
								columnList = columnList.substring("COLUMNLIST=".length());
								
								StringTokenizer st = new StringTokenizer(columnList, ",");
								
								int blank = 0;
								
								filteringColumnList = new String[st.countTokens()];
								
								while(st.hasMoreTokens())
								{
									filteringColumnList[blank++] = st.nextToken().toString();
								}
							}
							
							break;
						}
						
					}
					
					// An alias not found in primaryKey ends the pair loop, so later pairs are not
					// written either.
					if(pl < 0)
					{
						break;
					}
					
					// An alias that matches but has an empty column list writes no block at all.
					if(filteringColumnList != null)
					{
						out.append("#" + outPutDatasetAlias + "#\"");
						
						DataSet mDs = ps.getDataSet(outPutDatasetName);
						
						if(mDs != null)
						{
							int[] cl = new int[filteringColumnList.length];
							
							for(int row=0; row < filteringColumnList.length; row++)
							{
								// A column missing from the dataset gets index -1 and is written
								// as an empty cell.
								cl[row] = mDs.indexOfColumn(filteringColumnList[row]);
							}
		
							for(int row=0; row < mDs.getRowCount(); row++)
							{
								for(int col=0; col < cl.length; col++)
								{
								  //Blob 데이터가 있는 경우 처리 방법
								  if(cl[col] < 0)
								  {
									  out.append(""  +columnSeparator);
								  }
								  else if(mDs.getColumnDataType(cl[col]) == 12)
								  {
									  String str = "";
	
									  if(mDs.getBlob(row, cl[col]) != null)
									  {
										  // ISO-8859-1 maps each byte to exactly one char, so
										  // every byte reaches saveConvert before the value is
										  // wrapped in the UBI^BLOB markers.
										  String data = new String(mDs.getBlob(row, cl[col]), "ISO-8859-1");
	
										  data = UnicodeFormatter.saveConvert(data, true);
	
										  str = "<UBI^BLOB>" + data + "</UBI^BLOB>";
									  }
	
									  out.append(str + columnSeparator);
								  }
								  else
								  {
									    out.append(mDs.getString(row, cl[col], "")  + columnSeparator);
								  }
								}
	
								out.append(rowSeparator);
							}
						}
	
						out.append("\"");
					}
					
		   	}
		  }

		} catch (Exception e) {
			// Any failure is printed and the partial output dropped, so no unterminated dataset
			// text is returned.
			e.printStackTrace();
			out.setLength(0);
		} finally {
			// The connection is closed on success and on failure alike.
			if(conn != null) conn.close();
		}

		return out.toString();
	}



	
	/**
	 * Parses datasetInfo the same way as the filtered overload, but sends each entry to the
	 * unfiltered per-request method.
	 */
	public String getDatum(String datasetInfo)
	{
		StringBuffer out = new StringBuffer();

		if((datasetInfo != null) && !datasetInfo.equals(""))
		{
			final int DATASET_DOLLARSIGN = 28;
			final int DATASET_PERIOD = 29;
			final int DATASET_VERTICALBAR = 30;
			final int DATASET_COLON = 31;

			String[] arr_dataset = datasetInfo.split((char)DATASET_DOLLARSIGN + "");

			for(int i=0; i < arr_dataset.length; i++)
			{
				if(!arr_dataset[i].equals(""))
				{
					String[] tmp = arr_dataset[i].split((char)DATASET_PERIOD + "");

					if(tmp.length == 4)
					{
						String url = tmp[DATASET_URL];
						String senddata = tmp[DATASET_SENDDATA];
						String outDataset = tmp[DATASET_OUTDATASET];
						int type = 0;

						if(tmp[DATASET_TYPE] != null)
						{								
							try { type = new Integer(tmp[DATASET_TYPE]); } catch (Exception e) {}
						}

						out.append(this.getDatum(url, senddata, type, outDataset));
					}
				}
			}
		}

		return out.toString();
	}
	
	// DSI 데이터셋 한개의 정보
	public String getDatum(String url, String senddata, int type, String outDataset)
	{
		// Writes every column of every listed dataset, with no key or column filter.
		if(url == null || url.equals("") || outDataset == null || outDataset.equals(""))
			return "";

		final String columnSeparator = "^t";
		final String rowSeparator = "^n";

		StringBuffer out = new StringBuffer();

		PlatformData in = new PlatformData();
		if(type == 0)
			in.loadXml(senddata);

		String dataType = "";
		if(type == 0) dataType = "PlatformXml";
		else if(type == 1) dataType = "PlatformBinary";
		else if(type == 2) dataType = "PlatformSsv";

		PlatformHttpClient conn = null;

		try
		{
			conn = new PlatformHttpClient(url, dataType);

			// Send
			conn.sendData(in);

			// Receive
			PlatformData ps = conn.receiveData();

			String[] arr_outDataset = outDataset.split(" ");

		   // arr_outDataset의 내용 OUTPUT DATASET을 여러개로 사용시에 사용
		   // arr_outDatasetRow[0] 안에 outPutDatasetName, arr_outDatasetRow[1]안에 outPutDatasetAlias가 있음
		   String[] arr_outDatasetRow;
			
		   String outPutDatasetName = "";
		   String outPutDatasetAlias = "";
				
		   for(int i=0; i < arr_outDataset.length; i++)
		   {
		   	arr_outDatasetRow = arr_outDataset[i].split("=");
		   	
		   	if(arr_outDatasetRow.length != 2)
		   	{
		   		System.out.println("OutDataset 설정이 잘못되었습니다. [" + outDataset + "]");
		   	}
		   	else
		   	{
			   	outPutDatasetName  = arr_outDatasetRow[0];
			   	outPutDatasetAlias = arr_outDatasetRow[1];
		   		
			   	// The header is written before the lookup, so a name that is absent from the reply
			   	// still yields an empty block such as #product#"".
			   	out.append("#" + outPutDatasetAlias + "#\"");
			   	
					DataSet mDs = ps.getDataSet(outPutDatasetName);
					
					if(mDs != null)
					{						
						for(int row=0; row < mDs.getRowCount(); row++)
						{
							// For example, two rows (a, b) and (c, d) give a^tb^t^nc^td^t^n, with
							// a separator after the last cell as well.
							for(int col=0; col < mDs.getColumnCount(); col++)
							{
							  //Blob 데이터가 있는 경우 처리 방법
							  if(mDs.getColumnDataType(col) == 12)
							  {
								  String str = "";
	
								  if(mDs.getBlob(row, col) != null)
								  {
									  String data = new String(mDs.getBlob(row, col), "ISO-8859-1");
	
									  data = UnicodeFormatter.saveConvert(data, true);
	
									  str = "<UBI^BLOB>" + data + "</UBI^BLOB>";
								  }
	
								  out.append(str + columnSeparator);
							  }
							  else
							  {
								  // A null value is written as "" because of the default argument.
								  out.append(mDs.getString(row, col, "")  + columnSeparator);
							  }
							}
	
							out.append(rowSeparator);
						}
					}
	
					out.append("\"");
		   	}
		  }

		} catch (Exception e) {
			e.printStackTrace();
			out.setLength(0);
		} finally {
			if(conn != null) conn.close();
		}

		return out.toString();
	}
	
}
