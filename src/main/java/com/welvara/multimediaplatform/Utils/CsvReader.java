/*
 * Reads semicolon-separated text files and returns their contents as string or double arrays. The
 * single-row methods read from app assets under csv/, or from a csv folder on external storage
 * when the caller asks for it and storage is present; only the last line is kept. The matrix
 * methods always read assets and return every line, padded to the widest row. Failures are not
 * thrown: each method returns its own marker instead, either a string starting with ArrayError:,
 * null, a partly filled array, or a 1x1 matrix holding -1.
 */
package com.welvara.multimediaplatform.Utils;

import android.content.Context;
import android.os.Environment;

import com.welvara.multimediaplatform.PLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class CsvReader
{
	/**
	 * Used only to open files from the app's assets.
	 */
	private Context ctx;
	
	public CsvReader(Context ctx)
	{

		this.ctx = ctx;		
	}
	
	/**
	 * The asset is opened even when external storage is chosen, so a missing asset fails the call
	 * on either path.
	 */
	public String[] ArrayFromFile(String Nxml, boolean sd )
	{
		PLog.d("TAG", "ArrayFromFile");
		InputStream xml = null;
		BufferedReader csvReader = null;
    	try {
			xml = ctx.getAssets().open("csv/" + Nxml);
			if(sd == false)
				csvReader = new BufferedReader(new InputStreamReader(xml));
			else
			{
				// Without external storage, the method falls back to the asset stream.
				if (Utils.isSdPresent())
				{
					// Create direc
						File  isdir = new File(Environment.getExternalStorageDirectory() + "/GuzziMultimediaPlatform_log/csv");
						// mkdir creates only the last folder level, so it succeeds only when the
						// parent folder already exists.
						if (!isdir.exists())
							isdir.mkdir();   				
						File folder = new File(Environment.getExternalStorageDirectory() + "/GuzziMultimediaPlatform_log/csv/"+ Nxml);
						FileInputStream fis;
						// A missing file on storage throws here and ends in the catch block below.
						fis = new FileInputStream( folder ); 
						BufferedInputStream bis = new BufferedInputStream(fis,16384);
						bis.mark(16384);
						csvReader = new BufferedReader(new InputStreamReader(bis));
				}
				else
					csvReader = new BufferedReader(new InputStreamReader(xml));
			}
            String[] tempCoursString  = null;

            String line;

            // only the last line of the file is kept
            while  ((line = csvReader.readLine()) != null) 
            {
            	 // String.split drops trailing empty fields: "1;2;;" gives two entries, not four.
            	 String[] str = line.split(";");
            	 tempCoursString = str;
            }
            
            // Returns null when the file has no lines.
            return tempCoursString;	
    	} 		
    	catch (Exception e)
    	{
    		PLog.d("ERROR", "ex " + e.getMessage());
    		// On error, the result is a one-element array whose text starts with ArrayError:, so
    		// callers must check for this prefix.
    		String[] str = new String[1];
    		str[0] = "ArrayError:" + e.getMessage();
    		
    		return str;
    	}
    	finally
    	{
    		// Both streams are closed on success and on failure. The asset stream is closed
    		// separately because on the storage path no reader wraps it.
    		Utils.closeQuietly(csvReader);
    		Utils.closeQuietly(xml);
    	}
	}
	
	/**
	 * Same source choice and last-line rule as ArrayFromFile, but each field is parsed as a
	 * double: "1.5;2" gives {1.5, 2.0}.
	 */
	public double[] ArrayFromFileToDouble(String Nxml, boolean sd )
	{
		PLog.d("TAG", "ArrayFromFile");
		double[] tempCoursString = null;
		InputStream xml = null;
		BufferedReader csvReader = null;
    	try {
			xml = ctx.getAssets().open("csv/" + Nxml);
			if(sd == false)
				csvReader = new BufferedReader(new InputStreamReader(xml));
			else
			{
				if (Utils.isSdPresent())
				{
					// Create direc
						File  isdir = new File(Environment.getExternalStorageDirectory() + "/GuzziMultimediaPlatform_log/csv");
						if (!isdir.exists())
							isdir.mkdir();   				
						File folder = new File(Environment.getExternalStorageDirectory() + "/GuzziMultimediaPlatform_log/csv/"+ Nxml);
						FileInputStream fis;
						fis = new FileInputStream( folder ); 
						BufferedInputStream bis = new BufferedInputStream(fis,16384);
						bis.mark(16384);
						csvReader = new BufferedReader(new InputStreamReader(bis));
				}
				else
					csvReader = new BufferedReader(new InputStreamReader(xml));
			}

			String[] tempStrings  = null;

            String line;

            while  ((line = csvReader.readLine()) != null) 
            {
            	tempStrings = line.split(";");
            }
            
            // In an empty file tempStrings stays null. The exception that follows is caught, and
            // null is returned.
            tempCoursString = new double[tempStrings.length];
            
            int i = 0;
            for (String s : tempStrings) 
            {
            	// A non-numeric field throws after the array is allocated, so the catch returns it
            	// partly filled: "1;x;3" gives {1.0, 0.0, 0.0}.
            	tempCoursString[i] = Double.parseDouble(s);
            	i++;
            }

            
            return tempCoursString;	
    	} 		
    	catch (Exception e)
    	{
    		PLog.d("ERROR", "ex " + e.getMessage());	
    		return tempCoursString;
    	}
    	finally
    	{
    		Utils.closeQuietly(csvReader);
    		Utils.closeQuietly(xml);
    	}
	}
	
	/**
	 * Makes two passes. The first keeps each line and finds the widest row; the second splits each
	 * line again into a rows by cols array. Shorter rows keep null at the end: "a;b" and "c" give
	 * {{a, b}, {c, null}}. On error the result is a 1x1 array holding an ArrayError: message.
	 */
	public String[][] MatrixArrayFromFile(String Nxml)
	{
		ArrayList<String> OutputMatrix = new ArrayList<String>();
		try
    	{
			// Reads only from assets; there is no external storage option here.
			InputStream csv= ctx.getAssets().open("csv/" + Nxml);
			BufferedReader reader;
			// inputstream to bufferedreader class
			reader = new BufferedReader(new InputStreamReader(csv));
			
			int cols, rows;
            String line;
            cols = 0;
            rows = 0;
            
            //calcolo il numero di righe e colonne
            while((line = reader.readLine()) != null)
            {
            	//leggo riga per riga
                OutputMatrix.add(line);//carico nell array list
                
                String[] a = line.split(";");
                int J = a.length;
                //Prendo il numero di colonne maggiore per avere una matrice consistente
                if(J > cols)
                	cols = J;
                rows++;
            }
            reader.close();
            
            String [][] InputStrings = new String[rows][cols];
            int i = 0;
            for (String s: OutputMatrix)
            {
            	String[] mm = s.split(";");//recupero una certa riga e ne splitto la struttura
            	for (int k = 0; k < mm.length; k++)
            	{
            		InputStrings[i][k] = mm[k];
            	}
            	i++;
            }

            return InputStrings;    		
    	}
    	catch(Exception e)
    	{
    		String [][] InputStrings = new String[1][1];
    		InputStrings[0][0] = "ArrayError:" + e.getMessage();
    		return InputStrings;    		
    	}
	}
	
	/**
	 * Works like MatrixArrayFromFile, but missing cells in short rows stay 0.0. A missing file or
	 * any unparsable field returns {{-1}}.
	 */
	public double[][] MatrixArrayFromFileToDouble(String Nxml)
	{
		ArrayList<String> OutputMatrix = new ArrayList<String>();
		try
    	{
			InputStream csv= ctx.getAssets().open("csv/" + Nxml);
			BufferedReader reader;
			// inputstream to bufferedreader class
			reader = new BufferedReader(new InputStreamReader(csv));
			
			int cols, rows;
            String line;
            cols = 0;
            rows = 0;
            
            //calcolo il numero di righe e colonne
            while((line = reader.readLine()) != null)
            {
            	//leggo riga per riga
                OutputMatrix.add(line);//carico nell array list
                
                String[] a = line.split(";");
                int J = a.length;
                //Prendo il numero di colonne maggiore per avere una matrice consistente
                if(J > cols)
                	cols = J;
                rows++;
            }
            reader.close();
            
            double [][] InputStrings = new double[rows][cols];
            int i = 0;
            for (String s: OutputMatrix)
            {
            	String[] mm = s.split(";");//recupero una certa riga e ne splitto la struttura
            	for (int k = 0; k < mm.length; k++)
            	{
            		InputStrings[i][k] = Double.valueOf(mm[k]);
            	}
            	i++;
            }

            return InputStrings;    		
    	}
    	catch(Exception e)
    	{
    		double [][] InputStrings = new double[1][1];
    		InputStrings[0][0] = -1;
    		return InputStrings;    		
    	}
	}
}
