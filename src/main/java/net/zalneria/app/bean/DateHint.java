/*
 * Holds a date string with three integer flags and a Result. Two DateHint objects count as equal
 * when their date strings are equal, whatever their flags.
 */
package net.zalneria.app.bean;

public class DateHint extends Entity{
	private String date;

    //诊室出诊标识
    private int diagFlag;
    //门诊查看标识
    private int checkFlag;
    //取药标识
    private int takeFlag;
	
	private Result validate;

	public DateHint(String date,int checkFlag,int diagHint){
		this.date=date;
        this.takeFlag=takeFlag;
		this.checkFlag=checkFlag;
        // The third argument fills diagFlag and the second fills checkFlag.
        this.diagFlag=diagHint;


	}

    /**
     * All three flags start at 0, leaving only the date set.
     */
    public DateHint(String date){
        this.date=date;
        this.diagFlag=0;
        this.checkFlag=0;
        this.takeFlag=0;


    }
	
	public int getCheckFlag() {
		return checkFlag;
	}

    public int getTakeFlag(){
        return takeFlag;
    }

    public void setTakeFlag(int takeFlag) {
        this.takeFlag = takeFlag;
    }
	public void setCheckFlag(int checkFlag) {
		this.checkFlag = checkFlag;
	}

    public int getDiagFlag(){
        return diagFlag;
    }
	public void setDiagFlag(int diagFlag) {
        this.diagFlag = diagFlag;
	}


	public String getDate() {
		return date;
	}


	public void setDate(String date) {
		this.date = date;
	}
	
	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	@Override
	public boolean equals(Object obj) 
	{
		// Only the date is compared, so lookups such as List.contains match on the date alone.
		if(obj != null && obj instanceof DateHint) 
		{
			return date.equals(((DateHint)obj).date);
		}
		return false;
	}
}
