/*
 * Holds the arrival predictions for one stop and route as a list of SubPrediction and renders them
 * as HTML snippets or short text for different screens. Most readers first sort subPredictions in
 * place by SubPrediction's natural ordering, so the list order changes as a side effect and
 * index-based access depends on that sort. The minutes choose a colour through getColor or
 * getColorForMyStops, and some formats append the first prediction's seconds modulo 60 as a ":SS"
 * part. Depending on the method, an empty list turns into "N/A", "Tap Here", "" or
 * FLAG_NO_PREDICTIONS_FOUND.
 */
package opl.tnt.donate.model;

import android.text.Html;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.TimeZone;

import opl.tnt.donate.util.CrashReporter;

public class Prediction {
    private String directionDetailed ="";
    private String directionDetailedFormatted ="";
    /**
     * Sentinel returned by getFirstPredictionInt when no minutes value can be read.
     */
    public  static final int  FLAG_NO_PREDICTIONS_FOUND = 999999;
    private String routeTitle ="";
    private String routeTag ="";
    private String stopTitle ="";
    private String stopTag = "";
    private ArrayList <SubPrediction> subPredictions = new ArrayList<SubPrediction>();
    /**
     * Defaults to true; the constructor decides when it starts false.
     */
    private boolean hasData = true;
    public static final String DATE_FORMAT_NOW = "h:mm a";
    static final String strCloseFont ="</font>";
    static final String strCloseFontBig="</font></big>";

    /**
     * Passing true sets hasData to false; passing false leaves it at its default of true.
     */
    public Prediction(boolean needData)
    {
        if (needData)
            setHasData (!needData);
    }

    public void setStopTag(String stopTag) {
        this.stopTag = stopTag;
    }
    public String getStopTag() {
        return stopTag;
    }

    public void setStopTitle(String stopTitle) {
        this.stopTitle = stopTitle;
    }

    public String getStopTitle() {
        return stopTitle;
    }

    public void setRouteTag(String routeTag) {
        this.routeTag = routeTag;
    }

    public String getRouteTag() {
        return routeTag;
    }

    public void setRouteTitle(String routeTitle) {
        this.routeTitle = routeTitle;
    }

    public String getRouteTitle() {
        return routeTitle;
    }


    /**
     * Each entry reads like "5 min (<clock time>) " with a trailing space; an empty list gives the
     * connection message.
     */
    public String toString() {
        int length = subPredictions.size();
        String str = "";
        if (length == 0) {
            str = "No predictions found, make sure you're connected to the internet";
        } else if (length > 0) {
            str = "";
            for (int i = 0; i < length; i++) {
                str += subPredictions.get(i).getMinutes().toString() + " min ("
                        + subPredictions.get(i).getClockTime(false) + ") ";
            }
        }
        return str;
    }

    /**
     * Uses the device's default time zone, for example "3:07 PM".
     */
    public static String now() {

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        return sdf.format(cal.getTime());

    }

    public CharSequence getDate() {
        return ("As of " + now() + "\n");

    }

    /**
     * Shows at most four entries. The first is wrapped in big bold, followed by the seconds part
     * and a line break, so no comma follows it; later entries are separated by ", " with none
     * after the last. For minutes 2, 5 and 9, the first line shows 2 with its seconds and the
     * second line shows "5 min, 9 min", with each number under 10 padded by cleanFormat. On the
     * detailed screen a 0 becomes a red "Due", followed by a break unless it is the only entry.
     */
    public CharSequence getTimes(boolean isDetailedScreen) {
        int size = subPredictions.size();
        String strRep = "";
        Integer tmpInt;

        if (size == 0) {
            return "<font color='grey'>N/A</font>"+"<br>";}

        else if (subPredictions.size() > 0) {
            Collections.sort(subPredictions);
        }


        int j;
        size = subPredictions.size();
        j=0;
        for (int i = 0; i < size; i++) {
            tmpInt = subPredictions.get(i).getMinutes();

            String strColor = "<font color='"+getColor(tmpInt)+"'>";
            if (j==0)
                strRep +="<big><b>";
            if ((tmpInt ==0) && (size == 1) && (isDetailedScreen))
                strRep +="<font color='red'>"+ "Due"+ strCloseFont;
            else if ((tmpInt ==0) && (isDetailedScreen))
                strRep +="<font color='red'>"+ "Due"+ strCloseFont+"<br>";
            else if (j==0)
                strRep +=strColor+ cleanFormat(tmpInt)+getSecondsComponentString()+" <small>min</small>"+"<br>"+strCloseFont;
            else
                strRep +=strColor+ cleanFormat(tmpInt)+" <small>min</small>"+strCloseFont;
            if (j==0)
                strRep +="</b></big>";
            j++;

            // j is incremented before this check, so the loop stops once four entries have been
            // written.
            if ((j+1) > 4)
                break;

            if (size > 0 && j < size&&j!=1) {
                strRep += ", ";}

        }

        strRep += "<br>";

        return strRep;

    }

    /**
     * Returns "Due" for 0 and "N min" otherwise; it returns "" when the list is empty or the first
     * minutes are null.
     */
    public CharSequence getFirstPrediction() {

        Integer mins;
        if (subPredictions.size() > 0) {
            Collections.sort(subPredictions);
            mins = subPredictions.get(0).getMinutes();
            if (mins != null) {
                if (mins == 0) {
                    return "Due";
                } else {
                    return mins + " min";}
            }
        }
        return "";
    }
    /**
     * For minutes 3 and 7, the result shows 3 in big text and 7 at normal size, each coloured by
     * getColorForMyStops and joined by a small " & ". Any exception, such as null first minutes,
     * leaves the result as "".
     */
    public String getFirstTwoPrediction() {

        Integer firstmin=null, secondMin=null;
        String strRep= "";
        String strMin1, strMin2, stropen1="", strCLose1="", stropen2="", strClose2, colorStr="";

        try {
        if (subPredictions.size() > 0) {
            Collections.sort(subPredictions);
            firstmin  = subPredictions.get(0).getMinutes();
            if (subPredictions.size()>1)
                secondMin = subPredictions.get(1).getMinutes();

            strMin1 = firstmin.toString();
            colorStr = "<big><font color='" + getColorForMyStops(firstmin) + "'>";
            stropen1=colorStr;
            strCLose1=  "</font></big>";
            if (secondMin!=null)
            {
                strMin2 = secondMin.toString();
                stropen2 = "<font color='" + getColorForMyStops(secondMin) + "'>";
                strClose2= strCloseFont;

                strRep += stropen1+strMin1+strCLose1+"<small> & "+"</small>"+stropen2+strMin2+strClose2;
            }
            else //dont add &
                if (firstmin!=null)
                {
                    strRep += stropen1+strMin1+strCLose1;
                }

        }} catch (Exception e) {}
        return strRep;
    }
    /**
     * Returns the first minutes after sorting. It returns FLAG_NO_PREDICTIONS_FOUND when the list
     * is empty, the value is null or reading it throws.
     */
    public int getFirstPredictionInt(){

        Integer mins ;

        if (subPredictions.size() > 0) {
            Collections.sort(subPredictions);
            try {
             mins = subPredictions.get(0).getMinutes();
            if (mins != null) {
                return (Integer.parseInt(mins.toString()));
            }
            }
            catch (Exception e)
            {
                return FLAG_NO_PREDICTIONS_FOUND;
            }
        }
        else //No data found
        {
            return  FLAG_NO_PREDICTIONS_FOUND;
        }

        return FLAG_NO_PREDICTIONS_FOUND;
    }
    /**
     * The index refers to the sorted order; an index at or past the size gives null without
     * sorting.
     */
    public SubPrediction getSubPredAt(int i) {
        SubPrediction sp =null;
        if (subPredictions.size()>=(i+1))
        {
            Collections.sort(subPredictions);
            try
            {sp=subPredictions.get(i);}
            catch (Exception e)
            {

            }

            return sp;
        }
        return null;
    }
    /**
     * Returns 0 when the list is empty or the seconds value is null, since unboxing a null throws
     * and is caught.
     */
    public int getFirstPredictionInSecondsInt(){

        Integer seconds ;

        int rep=0;
        if (subPredictions.size() > 0) {
            Collections.sort(subPredictions);
            try {
                seconds = subPredictions.get(0).getSeconds();
                rep =seconds;

            }
            catch (Exception e)
            {
                return 0;
            }
        }

        return rep;
    }
        /**
         * For 125 seconds the part is 5, which getSecondsComponentString renders as
         * "<small>:05</small>" and the next method as "05".
         */
        public int getSecondsComponent(){
            try {
                return (getFirstPredictionInSecondsInt()%60);
            } catch (Exception e) {
                return 0;
            }

        }

        public String getSecondsComponentString()
        {
            int seconds = getSecondsComponent();
            return ("<small>:"+String.format("%02d",seconds)+"</small>");

        }
     public String getSecondsComponentStringStringOnly()
     {
         int seconds = getSecondsComponent();
         return String.format("%02d",seconds);


     }

    /**
     * Pads values under 10 with two leading spaces, so 7 becomes "  7" and 12 stays "12"; a null
     * argument throws on unboxing.
     */
    public static String cleanFormat (Integer num)
    {
        String newStr;
        if (num<10)
        {
            newStr = "  "+num;
        }
        else newStr = num.toString();

        return newStr;
    }
    /**
     * Renders up to three entries. The first is bold with the seconds part, or "DUE" when it is 0
     * and addHTML is true, and is followed by a line break when more entries exist; the second and
     * third are in small white text. A comma follows an entry only when another shown entry comes
     * after it. The text is parsed by Html.fromHtml whatever the value of addHTML.
     */
    public CharSequence getPredictionsHorizontalFormat(boolean addHTML) {
        if (subPredictions == null) {return  "Tap Here";}
        else if (subPredictions.size()== 0)
        {
            return  "Tap Here";
        }
        Collections.sort(subPredictions);
        String output = "";
        Integer tmpInt;

        int j = 0;
        String strColor="None";
        int size = subPredictions.size();
        for (int i = 0; i < size; i++) {
            tmpInt = subPredictions.get(i).getMinutes();

            // The break runs before the entry is written, so only indices 0 to 2 are shown.
            if (j>2) break;
            strColor = "<font color='"+getColor(tmpInt)+"'>";


            if ((tmpInt == 0)&&(addHTML)&&(i==0)) {
                if (size > 1)
                    output += strColor + "<b>" +  ("DUE")+ ",</b>" + strCloseFont + "<br>";
                else
                    output += strColor + "<b>"+( "DUE") + "</b>" + strCloseFont;
            } else {
                if (j == 0) {
                    if (size > 1)
                        output += strColor + "<b>" + tmpInt +getSecondsComponentString()+ " <small>min,</small></b>"+strCloseFont + "<br>";
                    else
                        output += strColor + "<b>" + tmpInt +getSecondsComponentString()+ " <small>min</small></b>"+strCloseFont;
                } else if (j == 1)
                    if (size > 2)
                        output+= "<small><font color='white'>" + tmpInt +" <small>min,</small> "+"</font></small>";
                    else
                        output+= "<small><font color='white'>" + tmpInt + " <small>min</small>"+"</font></small>";


                else if (j == 2)
                    output+= "<small><font color='white'>" + tmpInt + " <small>min</small>"+"</font></small>";
            }
            j++;

        }
        return Html.fromHtml(output);
    }

    public void setHasData(boolean hasData) {
        this.hasData = hasData;
    }

    public boolean isHasData() {
        return hasData;
    }

    /**
     * A non-empty detailed direction is formatted by Stop.formatDirection; otherwise the text is
     * the route tag, a space and title_.
     */
    public String getQuickStopInfo(String title_, String tag){

     if ((directionDetailed !=null) && (!directionDetailed.equals(""))) {
         return (Stop.formatDirection(directionDetailed,true));

     }

     else return (routeTag + " " + title_);
    }

    public void setDirectionDetailed(String directionDetailed) {
        this.directionDetailed = directionDetailed;
    }

    public String getDirectionDetailed() {
        return directionDetailed;
    }
    public void setSubPrediction(ArrayList<SubPrediction> subPredictions)
    {
        this.subPredictions =subPredictions;
    }
    public ArrayList<SubPrediction> getSubPrediction()
    {
        return subPredictions ;
    }
    /**
     * Removes in place every entry whose route title differs from the argument.
     */
    public void filterSubPredictions(String routeTile)
    {
        Iterator<SubPrediction> itr = subPredictions.iterator();
        while (itr.hasNext())
        {
            SubPrediction subPrediction = itr.next();
            if (!subPrediction.getRouteTile().equals(routeTile))
                itr.remove();
        }
    }
    /**
     * After sorting, returns the first entry whose vehicle matches, or null. A
     * ConcurrentModificationException from the sort is reported, and the search continues on the
     * list as it stands.
     */
    public SubPrediction getSubPredByVehicleID(String vehicID)
    {
        try {
            Collections.sort(subPredictions);
        }
        catch (ConcurrentModificationException e)
        {
            CrashReporter.report(e);
        }
        for(SubPrediction subPrediction: subPredictions)
        {
            if (subPrediction.getVehicle().equals(vehicID))
                return subPrediction;
        }
        return null;
    }
    /**
     * Runs the same search in the list's current order, without the sort side effect.
     */
    public SubPrediction getSubPredByVehicleIDNoSort(String vehicID)
    {

        for(SubPrediction subPrediction: subPredictions)
        {
            if (subPrediction.getVehicle().equals(vehicID))
                return subPrediction;
        }
        return null;
    }



    /**
     * Plain-text form, the same as toString.
     */
    public CharSequence getSMSFormat() {
       return  this.toString();
    }

    /**
     * Minutes 0 to 3 each get their own colour and 4 and 5 share one. Any other value, including 6
     * or more and negatives, keeps the default.
     */
    public static String getColor(int minutes)
    {
        String retColor= "#00ff00";
        if (minutes ==0)
        {
            retColor = "#fd3535";
        }
        else if (minutes==1)
        {
            retColor= "#ff6f31";
        }
        else if (minutes==2)
            retColor = "#ff9f02";
        else if (minutes==3)
            retColor = "#ffcf02";
        else if ((minutes>3)&&(minutes<6))
            retColor = "#b1fc03";

        return (retColor);
    }

    /**
     * Only 0 to 3 get distinct colours; every other value falls back to the default set first.
     */
    public static String getColorForMyStops(int minutes)
    {
        String retColor= "#228B22"; //green
        if (minutes ==0)
        {
            retColor = "#fd3535";
        }
        else if (minutes==1)
        {
            retColor= "#ff6f31";
        }
        else if (minutes==2)
            retColor = "#ff9f02";
        else if (minutes==3)
            retColor = "#f2c100";
        else
            retColor = "#228B22";

        return (retColor);
    }

}
