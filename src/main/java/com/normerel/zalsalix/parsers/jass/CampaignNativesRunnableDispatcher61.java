/*
 * Wraps a CampaignNatives instance as a Runnable so that one of five bodies, chosen by classId,
 * runs against it each time run is called.
 */
package com.normerel.zalsalix.parsers.jass;

// Runs one of CampaignNatives' lambda bodies with the captured natives, chosen by classId
public final class CampaignNativesRunnableDispatcher61 implements Runnable {
	public final byte classId;
	/**
	 * Fixed at construction; every run passes this same instance to the chosen body.
	 */
	public final CampaignNatives natives;

	public CampaignNativesRunnableDispatcher61(final CampaignNatives natives, final byte classId) {
		this.classId = classId;
		this.natives = natives;
	}

	@Override
	public final void run() {
		// Cases 0 to 3 are explicit. A classId of 4 or any other value, including a negative byte,
		// runs the default body.
		switch (this.classId) {
		case 0:
			CampaignNatives.$r8$lambda$E7Zh5Rg5jvwDHdtK_PCz46ERr6w(this.natives);
			break;
		case 1:
			CampaignNatives.$r8$lambda$r7d5GTjozGGcQCmXk6zn0HRVDpM(this.natives);
			break;
		case 2:
			CampaignNatives.$r8$lambda$O0KwQ5toEm7yCzuOuxzDTFUyP1s(this.natives);
			break;
		case 3:
			CampaignNatives.$r8$lambda$sV3JFMyEjJ2HQXjVuZLJxIeunD8(this.natives);
			break;
		default:
			CampaignNatives.$r8$lambda$rJSSTH58liozT2JNLZZ7yRVJoNE(this.natives);
			break;
		}
	}
}
