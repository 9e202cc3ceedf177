/*
 * State without a device that reports code 7; adapter-off events are only logged, and once
 * services are ready the host switches to a new ScanningState.
 */
package unnamed;

class AdapterOffState extends AbstractBrushState {

    AdapterOffState(BrushConnectionHost host) {
        super(host, null);
    }

    @Override
    public void onServicesReady() {
        super.onServicesReady();
        host.setBrushState(new ScanningState(host));
    }

    @Override
    public void onAdapterOff() {
        Logger.debug("ICM:BRUSH : onAdapterTurningOff");
    }

    @Override
    public int getState() {
        return 7;
    }

}
