SELECT (SELECT value FROM nls_session_parameters WHERE parameter = 'NLS_COMP') AS nls_comp, (SELECT value FROM nls_session_parameters WHERE parameter = 'NLS_SORT') AS nls_sort FROM dual
