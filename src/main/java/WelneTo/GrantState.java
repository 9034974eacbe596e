package WelneTo;

/** Whether a privilege is granted (the Y and N of mysql.user). */
enum GrantState {
	YES, NO
}
