package com.ralrizo.truvet.truvetdmsnew;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a CSV stream into a list of String arrays, one per line.
 */
public class CSVFileReader {

    // Input Stream for reading CSV file
    InputStream inputStream;
    //Constructor with input stream parameter
    public CSVFileReader(InputStream mInputStream){
        inputStream = mInputStream;
    }
    //List will contain data of CSV file
    public List read(){
        List resultList = new ArrayList();
        BufferedReader mBufferedReader = new BufferedReader(new InputStreamReader(inputStream));
         String mLine;
        try {
            //Read file line by line till end of file
            while ((mLine = mBufferedReader.readLine()) != null) {
                // This is a plain split with no quote handling. "a,,b" gives three fields, but
                // "a,b,," gives two, because split drops trailing empty strings.
                String[] row = mLine.split(",");
                resultList.add(row);
            }
        }
        catch (IOException ex) {
                throw new RuntimeException("Error in reading CSV file: "+ex);
        }
        finally {
                // The stream is closed even after a read error, so each reader can read only once.
                try {
                    inputStream.close();
                }
                catch (IOException ex) {
                    throw new RuntimeException("Error while closing input stream: "+ex);
                }
        }
        return resultList;
    }
}
