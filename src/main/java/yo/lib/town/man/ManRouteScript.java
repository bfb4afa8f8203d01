/*
 * Walks a man along a list of street locations as a script, one segment at a time. The first entry
 * is where he starts, and each later entry is the target of one sub-script. The sub-script is
 * chosen by the kind of location he stands on and the kind of target: leaving an entrance,
 * entering one, walking a street or walking an avenue. When a sub-script ends, a listener pops the
 * reached entry, makes it his location and starts the next segment, so the list is consumed from
 * the front. The script finishes when a pop leaves the list empty.
 */
package yo.lib.town.man;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;

import yo.lib.town.creature.StreetWalkScript;
import yo.lib.town.street.Avenue;
import yo.lib.town.street.EntranceLocation;
import yo.lib.town.street.Street;
import yo.lib.town.street.StreetLocation;

public class ManRouteScript extends ManScript {
	private ArrayList<StreetLocation> myRoute;

	public ManRouteScript(Man man, ArrayList<StreetLocation> route) {
		super(man);
		if (route.size() == 0) D.severe("ManRouteScript(), route is empty");
		myRoute = route;
	}

	@Override
	protected void doStart() {
		// The starting entry is consumed here, while each later target stays at index 0 until its
		// sub-script ends.
		StreetLocation location = myRoute.remove(0);
		if (myMan.streetLocation != location) myMan.selectStreetLocation(location);
		
		startNextRouteSegment();
	}

	@Override
	protected void doFinish() {
		if(!myMan.isDisposed()) myMan.getBody().stopAnimation();
		// A cancelled route does not report the man as exited.
		if(!myIsCancelled) myMan.exited();
	}

	private void startNextRouteSegment() {
		if(myRoute.size() == 0) {
			D.severe("startNextPathSegment(), myPath is empty");
			return;
		}
		
		StreetLocation location = myRoute.get(0);
		
		
		if (myMan.streetLocation instanceof EntranceLocation) {
			// The exit script is only given the depth of the next target.
			Script script = ((EntranceLocation)myMan.streetLocation).createExitScript(myMan, location.z);
			script.onFinishSignal.add(onExitEntrance);
			runSubScript(script);
		} else if (location instanceof  EntranceLocation) {
			final EntranceLocation entrance = (EntranceLocation)location;

			if (entrance.isBusy()) {
				// A busy entrance replaces the rest of the route with one random entrance on the
				// same street, keeping direction 1 as 1 and turning any other into 2. The
				// recursion then treats it as a fresh target. The cast requires the entrance to
				// lie on a Street.
				myRoute.clear();
				Street street = (Street)location.road;
				StreetLocation newLocation = myMan.getStreetLife().getMenController().randomiseStreetEntrance(
						street, myMan.getDirection() == 1 ? 1 : 2);
				myRoute.add(newLocation);
				startNextRouteSegment();
			} else {
				Script script = entrance.createEnterScript(myMan);
				// This runs on the man, not as a sub-script, and has no finish listener, so the
				// route does not advance from here.
				myMan.runScript(script);
			}
		} else if(myMan.streetLocation.road instanceof Street){
			Street road = (Street)myMan.streetLocation.road;
			float x = location.x; 
			if (location.road instanceof Avenue) {
				Avenue l = (Avenue)location.road;
				// A NaN x on an avenue target means the crossing point is taken from the avenue at
				// the man's current depth.
				if (Float.isNaN(x)) x = l.getXForZ(myMan.getZ(), location.direction);
			}
			StreetWalkScript script = new StreetWalkScript(myMan, road);
			script.autoExit = false;
			script.setTargetAnchor(location.anchor);
			script.setTargetX(x);
			script.checkTargetOnTick = true;
			script.onFinishSignal.add(onStreetWalkFinish);
			runSubScript(script);
		} else if (myMan.streetLocation.road instanceof Avenue) {
			Avenue road = (Avenue)myMan.streetLocation.road;
			float z = location.z;
			if (location.road instanceof Street) {
				Street l = (Street)location.road;
				if (Float.isNaN(z)) z = l.randomiseZ();
			}			
			// Direction is 3 when the target has greater z and 4 otherwise. It is set first
			// because the target x below is read for that direction.
			myMan.setDirection(z > myMan.getZ() ? 3 : 4);
			ManAvenueWalkScript script = new ManAvenueWalkScript(myMan, road);
			script.setTargetZ(z);
			script.setTargetX(road.getXForZ(z, myMan.getDirection()));
			script.checkTargetOnTick = true;
			script.onFinishSignal.add(onAvenueWalkFinish);
			runSubScript(script);
		}
	}
	
	private EventListener onStreetWalkFinish = new EventListener() {
		public void onEvent(Event ev) {
			Script streetWalkScript = ((ScriptEvent)ev).script;
			streetWalkScript.onFinishSignal.remove(this);
			
			// Returning here leaves the route as it is and the script unfinished.
			if(streetWalkScript.isCancelled() || myMan.isDisposed()) {
				// script was cancelled or man was disposed
				return;
			}
				
			if(myRoute.size() == 0) {
				finish();
				return;
			}
			
			// The reached entry becomes the man's location, and if nothing follows it, it was the
			// end of the route.
			myMan.selectStreetLocation(myRoute.remove(0));
			if(myRoute.size() == 0) {
				finish();
			} else {
				startNextRouteSegment();
			}
		}
	};

	private EventListener onAvenueWalkFinish = new EventListener() {
		public void onEvent(Event ev) {
			Script s = ((ScriptEvent)ev).script;
			s.onFinishSignal.remove(this);
			
			if(s.isCancelled()) {
				return;
			}
				
			if(myRoute.size() == 0) {
				finish();
				return;
			}
			// A disposed man still lets the route advance and finish here, only without selecting
			// the location.
			StreetLocation location = myRoute.remove(0);
			if(!myMan.isDisposed()) myMan.selectStreetLocation(location);
			if(myRoute.size() == 0) {
				finish();
			} else {
				startNextRouteSegment();
			}
		}
	};	
	
	private EventListener onExitEntrance = new EventListener() {
		public void onEvent(Event ev) {
			ManScript s = (ManScript)((ScriptEvent)ev).script;
			s.onFinishSignal.remove(this);
			if (s.isCancelled()) return;
			StreetLocation location = myRoute.remove(0);
			myMan.selectStreetLocation(location);
			if(myRoute.size() == 0) {
				D.severe("ManRouteScript.onDoorwayScriptFinish(), myPath.length == 0, finish");
				finish();
			} else {
				startNextRouteSegment();
			}			
		}
	};	

}
