/*
 * Builds an SWT window that converts a fixed-width text file into a reformatted .aqq file. The
 * first button records the input path and derives the output path; the second copies the input
 * fields into static settings, calls FileRead, which reads those same statics, then scales each
 * value and writes it in the chosen printf format. The constructor blocks in the event loop until
 * the window closes, and the third button ends the process.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Data_conv extends SelectionAdapter{
/**
 * Static so FileRead can read them: lines to skip, time-field width, value-field width, values per
 * input line and value count; the convert handler must set them before it calls fileRead.
 */
static int yomit,keta0,keta1,itiko1,kosu;
   /**
    * Rows hold the value in column 0 and the time in column 1, as FileRead fills them; each array
    * holds at most 70000 entries, so the value count must stay at or below that.
    */
   static double bt[][]=new double[70000][2];
   private double dt[]=new double[70000];
   private String ct[]=new String[70000];
   /**
    * Start offsets in the format text, just after the f or e letter and just after the dot.
    */
   private int it21,it22;
   private String filem,filems,formatk;
   /**
    * Output field width, decimal places and values per output line, all taken from the format
    * text.
    */
   private int keta2,keta3,itiko2;
   private Display display;
   private Text field[]=new Text[20];
   private Label label[]= new Label[20];
   private Button button[]= new Button[20];

public static void main(String[] args) {
	new Data_conv();
	
	}
	Data_conv(){
		int hstart=5;
		int hy1=8;
		int hy4=25;
		// Row tops are 33 pixels apart: he[0]=5, he[1]=38, he[2]=71, up to he[9]=302; each text
		// box sits 5 pixels above its label's row.
		int he[]=new int[10];
		for(int i=0;i<10;i++){
		 if(i==0)         he[i]=hstart;
		 else             he[i]=he[i-1]+hy4+hy1;
		}
		int boxb=70;
			 display= new Display();
			 Shell shell = new Shell ( display );
             shell.setText ("データ形式の変換");

	           label[0] =new Label(shell, SWT.NONE );
		       label[0].setText("読み込みデータ諸元");
		       label[0].setBounds(10,he[0],150,hy4);		       
		       
	           label[1] =new Label(shell, SWT.NONE );
		       label[1].setText("読み飛ばし行数");
		       label[1].setBounds(20,he[1],90,hy4);    
		       field[0] =new Text(shell,SWT.BORDER );
		       field[0].setTextLimit(15);   //入力限界数
		       field[0].setBounds(135,he[1]-5,boxb,hy4);

	           label[2] =new Label(shell, SWT.NONE );
		       label[2].setText("データ個数");
		       label[2].setBounds(20,he[2],90,hy4);    
		       field[1] =new Text(shell,SWT.BORDER );
		       field[1].setTextLimit(15);   //入力限界数
		       field[1].setBounds(135,he[2]-5,boxb,hy4);

	           label[3] =new Label(shell, SWT.NONE );
		       label[3].setText("時間データ桁数");
		       label[3].setBounds(20,he[3],110,hy4);    
		       field[2] =new Text(shell,SWT.BORDER );
		       field[2].setTextLimit(15);   //入力限界数
		       field[2].setBounds(135,he[3]-5,boxb,hy4);
		       
	           label[4] =new Label(shell, SWT.NONE );
		       label[4].setText("対象データ桁数");
		       label[4].setBounds(20,he[4],110,hy4);    
		       field[3] =new Text(shell,SWT.BORDER );
		       field[3].setTextLimit(15);   //入力限界数
		       field[3].setBounds(135,he[4]-5,boxb,hy4);
		       

	           label[5] =new Label(shell, SWT.NONE );
		       label[5].setText("１行のデータ個数");
		       label[5].setBounds(20,he[5],110,hy4);    
		       field[4] =new Text(shell,SWT.BORDER );
		       field[4].setTextLimit(15);   //入力限界数
		       field[4].setBounds(135,he[5]-5,boxb,hy4);
		       

	           label[6] =new Label(shell, SWT.NONE );
		       label[6].setText("書き込みデータ諸元");
		       label[6].setBounds(260,he[0],150,hy4);		       
		       
	           label[7] =new Label(shell, SWT.NONE );
		       label[7].setText("データに乗じる係数");
		       label[7].setBounds(270,he[1],110,hy4);    
		       field[5] =new Text(shell,SWT.BORDER );
		       field[5].setTextLimit(15);   //入力限界数
		       field[5].setBounds(385,he[1]-5,boxb,hy4);

	           label[8] =new Label(shell, SWT.NONE );
		       label[8].setText("フォーマット");
		       label[8].setBounds(270,he[2],80,hy4);    
		       field[6] =new Text(shell,SWT.BORDER );
		       field[6].setTextLimit(15);   //入力限界数
		       field[6].setBounds(385,he[2]-5,boxb,hy4);
		       
		       label[9] =new Label(shell,SWT.LEFT | SWT.WRAP | SWT.BORDER );
			       label[9].setText("フォーマットは、f10.4 , 8f10.4 , e10.4 , 8e10.4 とか eの場合には桁数と小数の差は8以上" );
			       label[9].setBounds(290,he[3],185,60);         //位置・サイズ設定      
			       label[9].setForeground( new Color( display, 255, 0, 0 ) );  //文字と背景色設定
			       label[9].setBackground( new Color( display, 255, 255, 225 ) );  //文字色と背景色設定

			       
	            button[0]=new Button(shell, SWT.PUSH);
			        button[0].setText("ファイル選択");               //ボタン文字
			        button[0].setBounds(20,he[6],90,hy4);  //位置・サイズ設定

			    field[7]=new Text(shell, SWT.MULTI|SWT.BORDER| SWT.WRAP);   //マルチライン
			    field[7].setTextLimit(200);
			    field[7].setBounds(20,he[7],460,60);            //位置・サイズ設定
			    
			    
			    
	            button[1]=new Button(shell, SWT.PUSH);
			        button[1].setText("変　換");          //ボタン文字
			        button[1].setBounds(330,he[6],60,hy4);  //位置・サイズ設定

	            button[2]=new Button(shell, SWT.PUSH);
			        button[2].setText("終　了");          //ボタン文字
			        button[2].setBounds(410,he[6],60,hy4);  //位置・サイズ設定
	            
	            // One listener serves all three buttons; widgetSelected tells them apart by event
	            // source.
	            for(int i=0;i<3;i++){
	            button[i].addSelectionListener(this);
	            }

	            shell.setBounds (0, 0, 500, 340); //位置・サイズ設定
	            shell.open();
	            // The constructor does not return until the shell is disposed.
	            while (!shell.isDisposed()) {
	              if (!display.readAndDispatch())
	                display.sleep();
	            }
	            

	          }

	public  void widgetSelected(SelectionEvent e){
		 if (e.getSource() == button[0]) {
		 // A temporary parent for the dialog, disposed on both the cancel and the chosen paths.
		 Shell shell2 = new Shell(display);
		 FileDialog dialog = new FileDialog(shell2, SWT.OPEN);
		 String filen = dialog.open();
		 // Cancelling returns null and keeps any earlier selection.
		 if (filen == null) {
		  shell2.dispose();
		  return;
		 }
		 filem = filen;
		 String name = new File(filem).getName();
		 String ret1 = getSuffix(name);
		 // Replaces the extension and its dot with .aqq. For data.txt the suffix is txt, iti is 4,
		 // and output goes to data.aqq. A name with no dot keeps all of it: data gives data.aqq.
		 int iti=ret1.equals(name) ? filem.length() : filem.length()-ret1.length()-1;
		 // 変換 parses it again, so the field may still be empty here.
		 try{ yomit=(int)Double.parseDouble(field[0].getText()); }catch(NumberFormatException e1){}
	     filems=filem.substring(0,iti)+".aqq";
		  field[7].setText(filem);
		  shell2.dispose();
		 }

		 if (e.getSource() == button[1]) {
		      // Conversion needs a chosen file; otherwise it only prints a message.
		      if(filem==null){
		       System.out.println("ファイルがありません");
		       return;
		      }
		      // Each field is parsed as a double and cut to int, so 3.7 gives 3; an empty or
		      // non-numeric field throws NumberFormatException out of the handler.
		      yomit=(int)Double.parseDouble(field[0].getText());
		      kosu =(int)Double.parseDouble(field[1].getText());
		      keta0 =(int)Double.parseDouble(field[2].getText());
		      keta1 =(int)Double.parseDouble(field[3].getText());
		      itiko1=(int)Double.parseDouble(field[4].getText());
		      double qmax=Double.parseDouble(field[5].getText());
		      formatk=field[6].getText();
		      // When only one of f and e appears, the other index is -1 and the max gives the
		      // letter's position. For 8f10.4: f at 1, dot at 4, length 6, so the width comes from
		      // "10." as 10, the decimals from "4" as 4, and the count before the letter as 8.
		      int it2f=formatk.indexOf("f");
		      int it2e=formatk.indexOf("e");
		      int it2t=formatk.indexOf(".");
		      int it2l=formatk.length();
		      int it2fe=Math.max(it2f, it2e);
		      it21=it2fe+1;
		      it22=it2t+1;
		      keta2=(int)Double.parseDouble(formatk.substring(it21,it22));
		      keta3=(int)Double.parseDouble(formatk.substring(it22,it2l));
		      // With the letter first, as in f10.4, one value goes on each line.
		      if(it2fe==0) itiko2=1;
		      else         itiko2=(int)Double.parseDouble(formatk.substring(0,it2fe));
		      
		      
		  	 FileRead fl=new FileRead();
		  	 // Must follow the parsing above, since fileRead reads the static settings set there.
		  	 bt=fl.fileRead(filem);
            try{
            	FileOutputStream fos = new FileOutputStream(filems);
            	// Output uses Shift_JIS, the same encoding FileRead reads with.
            	OutputStreamWriter out= new OutputStreamWriter(fos, "SJIS");
            	PrintWriter pw = new PrintWriter(out);
            	String rek="";
            	for(int i=0;i<kosu;i++){
            		// Only the value column is scaled by the coefficient; the time column is
            		// written unscaled.
            		dt[i]=bt[i][0]*qmax;
            		// f is chosen when it appears later than e, which holds when only f is
            		// present; width and decimals build a pattern such as %10.4f.
            		if(it2f>it2e) ct[i]=String.format("%"+keta2+"."+keta3+"f",dt[i]);
            		else          ct[i]=String.format("%"+keta2+"."+keta3+"e",dt[i]);
            		// One value per line: the time in %12.4E, then the formatted value with no
            		// separator.
            		if(itiko2==1) pw.printf("%12.4E"+"%s%n",bt[i][1],ct[i]);
            		else{
           		        rek=rek+ct[i]; 
           		       // Flushes after every itiko2 values and after the last one: with 8 per line
           		       // and 20 values, lines end at i=7, 15 and 19, the last holding 4.
           		       if( ( i % itiko2 == itiko2-1)||(i==kosu-1) ) {
           		        pw.printf("%s%n",rek);
           		        rek="";
           		       }
            		  }
            	}
            	pw.close();
            }catch(FileNotFoundException e2){
            	System.out.println("ファイルがありません");
            }catch(IOException e2){
              	System.out.println("入出力エラーです");
            }
		 }
		 
		 if(e.getSource()==button[2]){
		      menuFileExit();
		 }
	}
	
  public void menuFileExit(){
	System.exit(0);  
  }
	
  /**
   * Returns the text after the last dot, the whole name when there is no dot, and null for null;
   * a.b.txt gives txt.
   */
  public static String getSuffix(String fileName) {
      if(fileName == null) return null;
      int point = fileName.lastIndexOf(".");
      if(point != -1) {
          return fileName.substring(point + 1);
      }
      return fileName;
  }
	
}
