package RalneMex;

/** Holds the metadata of the user's Dropbox account. */
public class AccountInfo {
	
	private String accountId = "";
	private int accountType;
	private String country = "";
	private String displayName = "";
	private String email = "";
	private String givenName = "";
	private String surname = "";
	private String homeNamespaceId = "";
	private String homePath = "";
	private String rootNamespaceId = "";
	private String teamId = "";
	private String teamMemberId = "";
	private String teamName = "";
	private long used;
	private long allocated;
	private long teamAllocated;
	private long teamUsed;
	
	/**
	 * Gets the Id of the account.
	 * @return The Id of the account.
	 */
	public String getAccountId() {
		
		return accountId;
		
	}
	
	/**
	 * Sets the Id of the account.
	 * @param value The Id of the account.
	 */
	public void setAccountId(String value) {
		
		accountId = value;
		
	}
	
	/**
	 * Gets the account type (0 basic, 1 pro, 2 business).
	 * @return The account type (0 basic, 1 pro, 2 business).
	 */
	public int getAccountType() {
		
		return accountType;
		
	}
	
	/**
	 * Sets the account type (0 basic, 1 pro, 2 business).
	 * @param value The account type (0 basic, 1 pro, 2 business).
	 */
	public void setAccountType(int value) {
		
		accountType = value;
		
	}
	
	/**
	 * Gets the country of the account.
	 * @return The country of the account.
	 */
	public String getCountry() {
		
		return country;
		
	}
	
	/**
	 * Sets the country of the account.
	 * @param value The country of the account.
	 */
	public void setCountry(String value) {
		
		country = value;
		
	}
	
	/**
	 * Gets the display name of the user.
	 * @return The display name of the user.
	 */
	public String getDisplayName() {
		
		return displayName;
		
	}
	
	/**
	 * Sets the display name of the user.
	 * @param value The display name of the user.
	 */
	public void setDisplayName(String value) {
		
		displayName = value;
		
	}
	
	/**
	 * Gets the email address of the user.
	 * @return The email address of the user.
	 */
	public String getEmail() {
		
		return email;
		
	}
	
	/**
	 * Sets the email address of the user.
	 * @param value The email address of the user.
	 */
	public void setEmail(String value) {
		
		email = value;
		
	}
	
	/**
	 * Gets the given name of the user.
	 * @return The given name of the user.
	 */
	public String getGivenName() {
		
		return givenName;
		
	}
	
	/**
	 * Sets the given name of the user.
	 * @param value The given name of the user.
	 */
	public void setGivenName(String value) {
		
		givenName = value;
		
	}
	
	/**
	 * Gets the surname of the user.
	 * @return The surname of the user.
	 */
	public String getSurname() {
		
		return surname;
		
	}
	
	/**
	 * Sets the surname of the user.
	 * @param value The surname of the user.
	 */
	public void setSurname(String value) {
		
		surname = value;
		
	}
	
	/**
	 * Gets the Id of the user's home namespace.
	 * @return The Id of the user's home namespace.
	 */
	public String getHomeNamespaceId() {
		
		return homeNamespaceId;
		
	}
	
	/**
	 * Sets the Id of the user's home namespace.
	 * @param value The Id of the user's home namespace.
	 */
	public void setHomeNamespaceId(String value) {
		
		homeNamespaceId = value;
		
	}
	
	/**
	 * Gets the path of the user's home folder.
	 * @return The path of the user's home folder.
	 */
	public String getHomePath() {
		
		return homePath;
		
	}
	
	/**
	 * Sets the path of the user's home folder.
	 * @param value The path of the user's home folder.
	 */
	public void setHomePath(String value) {
		
		homePath = value;
		
	}
	
	/**
	 * Gets the Id of the user's root namespace.
	 * @return The Id of the user's root namespace.
	 */
	public String getRootNamespaceId() {
		
		return rootNamespaceId;
		
	}
	
	/**
	 * Sets the Id of the user's root namespace.
	 * @param value The Id of the user's root namespace.
	 */
	public void setRootNamespaceId(String value) {
		
		rootNamespaceId = value;
		
	}
	
	/**
	 * Gets the Id of the user's team.
	 * @return The Id of the user's team.
	 */
	public String getTeamId() {
		
		return teamId;
		
	}
	
	/**
	 * Sets the Id of the user's team.
	 * @param value The Id of the user's team.
	 */
	public void setTeamId(String value) {
		
		teamId = value;
		
	}
	
	/**
	 * Gets the Id of the user as a team member.
	 * @return The Id of the user as a team member.
	 */
	public String getTeamMemberId() {
		
		return teamMemberId;
		
	}
	
	/**
	 * Sets the Id of the user as a team member.
	 * @param value The Id of the user as a team member.
	 */
	public void setTeamMemberId(String value) {
		
		teamMemberId = value;
		
	}
	
	/**
	 * Gets the name of the user's team.
	 * @return The name of the user's team.
	 */
	public String getTeamName() {
		
		return teamName;
		
	}
	
	/**
	 * Sets the name of the user's team.
	 * @param value The name of the user's team.
	 */
	public void setTeamName(String value) {
		
		teamName = value;
		
	}
	
	/**
	 * Gets the space used by the user in bytes.
	 * @return The space used by the user in bytes.
	 */
	public long getUsed() {
		
		return used;
		
	}
	
	/**
	 * Sets the space used by the user in bytes.
	 * @param value The space used by the user in bytes.
	 */
	public void setUsed(long value) {
		
		used = value;
		
	}
	
	/**
	 * Gets the space allocated to the user in bytes.
	 * @return The space allocated to the user in bytes.
	 */
	public long getAllocated() {
		
		return allocated;
		
	}
	
	/**
	 * Sets the space allocated to the user in bytes.
	 * @param value The space allocated to the user in bytes.
	 */
	public void setAllocated(long value) {
		
		allocated = value;
		
	}
	
	/**
	 * Gets the space allocated to the team in bytes.
	 * @return The space allocated to the team in bytes.
	 */
	public long getTeamAllocated() {
		
		return teamAllocated;
		
	}
	
	/**
	 * Sets the space allocated to the team in bytes.
	 * @param value The space allocated to the team in bytes.
	 */
	public void setTeamAllocated(long value) {
		
		teamAllocated = value;
		
	}
	
	/**
	 * Gets the space used by the team in bytes.
	 * @return The space used by the team in bytes.
	 */
	public long getTeamUsed() {
		
		return teamUsed;
		
	}
	
	/**
	 * Sets the space used by the team in bytes.
	 * @param value The space used by the team in bytes.
	 */
	public void setTeamUsed(long value) {
		
		teamUsed = value;
		
	}
	
	/** Clears all values. */
	public void reset() {
		
		accountId = "";
		accountType = 0;
		country = "";
		displayName = "";
		email = "";
		givenName = "";
		surname = "";
		homeNamespaceId = "";
		homePath = "";
		rootNamespaceId = "";
		teamId = "";
		teamMemberId = "";
		teamName = "";
		used = 0L;
		allocated = 0L;
		teamAllocated = 0L;
		teamUsed = 0L;
		
	}
	
}
