public class TrickSnack 
{
	int		location;      //where this snack falls, 1 to 9
	int     snackNumber;   //which snack image is shown
	int frame;             //animated frame
	boolean caught;        //this snack is caught
	boolean pump;
	
	
	int pX,pY;     //grid cell on canvas
	int x,y;       //position offset on falling

   /**
    * Maps location 1 to 9 row by row onto a 3 by 3 grid, like the keypad; any other location, such
    * as 0, leaves the cell at 0,0.
    */
   public TrickSnack (int loc, int snackNumb)
   {
   	   location = loc;
   	   snackNumber = snackNumb;
   	   frame = 0;
   	   caught = false;  
   	   pump = false;
       
	   switch (location)
	   {
		   case 1: pX = 0; pY=0; break;
		   case 2: pX = 1; pY=0; break;
		   case 3: pX = 2; pY=0; break;
		   case 4: pX = 0; pY=1; break;
		   case 5: pX = 1; pY=1; break;
		   case 6: pX = 2; pY=1; break;
		   case 7: pX = 0; pY=2; break;
		   case 8: pX = 1; pY=2; break;
		   case 9: pX = 2; pY=2; break;
	   }
	   
   	   
   }

}
