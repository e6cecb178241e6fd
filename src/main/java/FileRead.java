/*
 * Reads a Shift_JIS fixed-width text file into a 70000-by-2 array, using the static settings the
 * converter sets first. After skipping header lines it takes either one time and one value per
 * line or several fixed-width values per line; reading stops at end of file and unfilled rows stay
 * zero.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileRead {
    public double[][] fileRead(String fileName){
	double at[][]=new double[70000][2];
	int k=-1;
    int stin=Data_conv.keta0;
    int enin=Data_conv.keta0+Data_conv.keta1;
	 try(FileInputStream fis= new FileInputStream(fileName)){
       InputStreamReader in=new InputStreamReader(fis,"SJIS");
        	BufferedReader br= new BufferedReader(in);
        	if(Data_conv.yomit !=0) {
        	  for(int i=0;i<Data_conv.yomit;i++){
        		br.readLine();
        	  }
        	}
        	if(Data_conv.itiko1==1){
        	 for(int l=0;l<Data_conv.kosu;l++){
        		String msg=br.readLine();
        		if(msg==null) break;
        		 at[l][1]=Double.parseDouble(msg.substring(0,stin));
                 at[l][0]=Double.parseDouble(msg.substring(stin,enin));
        	    }
        	} else{
        		// Line count rounds up: 20 values at 8 per line gives 2 plus a remainder of 4, so
        		// 3 lines.
        		int kaisu=Data_conv.kosu/Data_conv.itiko1;
        		int amari=Data_conv.kosu%Data_conv.itiko1;
        		if(amari!=0) kaisu++;
        	 for(int l=0;l<kaisu;l++){
        		String msg=br.readLine();
        		if(msg==null) break;
        		// Each line is cut into keta1-wide values by its length, not by itiko1; a shorter
        		// tail is dropped and the time column stays zero.
        		int itk=msg.length()/Data_conv.keta1;
        		for(int m=0;m<itk;m++){
        		  k++;
        		  int ms,me;
        		  ms=m*Data_conv.keta1;
        		  me=(m+1)*Data_conv.keta1;
        		  String amsg1=msg.substring(ms,me);
                  at[k][0]=Double.parseDouble(amsg1);
                  }
        	    }
        	}
        	br.close();
     }catch(FileNotFoundException e){
    	System.out.println("ファイルがありません");
     }catch(IOException e){
      	System.out.println("入出力エラーです");
     }
	 return at;
   } 	
}
