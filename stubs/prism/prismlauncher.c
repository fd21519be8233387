/*
 * STAND-IN for the Prism launcher, a host program that cannot run here; it is not part of the Care
 * tool. Build it with stubs/prism/build.sh: UpdateRunner only recognises Prism as an ancestor
 * process whose executable is a regular file named prismlauncher, so a script would not do.
 *   prismlauncher --dir <dataRoot> --launch <instance>
 * starts the game, the command in the environment variable PRISM_STAND_IN_GAME followed by
 * --gameDir <dataRoot>/instances/<instance>/.minecraft (or minecraft), waits for it and exits
 * with its status. Its output and the game's are appended to <dataRoot>/prismlauncher.log.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

int main(int argc, char **argv) {
    if (argc != 5 || strcmp(argv[1], "--dir") || strcmp(argv[3], "--launch") || !getenv("PRISM_STAND_IN_GAME")) {
        fprintf(stderr, "usage: PRISM_STAND_IN_GAME='<game command>' prismlauncher --dir <dataRoot> --launch <instance>\n");
        return 2;
    }
    char game[4096], log[4096];
    snprintf(game, sizeof game, "%s/instances/%s/.minecraft", argv[2], argv[4]);
    if (access(game, F_OK)) snprintf(game, sizeof game, "%s/instances/%s/minecraft", argv[2], argv[4]);
    snprintf(log, sizeof log, "%s/prismlauncher.log", argv[2]);
    if (!freopen(log, "a", stdout)) return 1;
    dup2(STDOUT_FILENO, STDERR_FILENO);
    printf("Prism stand-in: launching %s\n", argv[4]);
    fflush(stdout);
    pid_t child = fork();
    if (child == 0) {
        /* exec keeps the game a direct child of this process, as under Prism. */
        execl("/bin/sh", "sh", "-c", "exec $PRISM_STAND_IN_GAME --gameDir \"$0\"", game, (char *) NULL);
        _exit(127);
    }
    int status = 1;
    if (child < 0 || waitpid(child, &status, 0) < 0) return 1;
    return WIFEXITED(status) ? WEXITSTATUS(status) : 1;
}
