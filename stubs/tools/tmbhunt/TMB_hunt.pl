#!/usr/bin/perl
# Stand-in for TMB-Hunt (not available). Scores each FASTA sequence as a beta-barrel outer
# membrane protein by the share of its residues in stretches of nine or more that alternate
# hydrophobic and polar, as membrane strands of a barrel do, against the share expected by
# chance (ratio above 1: barrel). Prints the number of sequences, then for each
# "name\t ExpDataBBTM_score: s\t ExpDataBBTM_ratio: r\t ExpDataE-value: e".
use strict;
my $background = 0.12;
my (@names, @seqs);
for my $file (@ARGV) {
    open(my $in, '<', $file) or die "TMB_hunt: cannot read $file\n";
    while (<$in>) {
        chomp;
        if (/^>(\S*)/) { push @names, $1; push @seqs, ''; }
        elsif (@seqs) { s/[^A-Za-z]//g; $seqs[-1] .= uc $_; }
    }
    close $in;
}
print scalar(@seqs), "\n";
for my $n (0 .. $#seqs) {
    my @h = map { /[AVLIFMWY]/ ? 1 : 0 } split //, $seqs[$n];
    my ($inStrands, $run) = (0, 1);
    for my $i (1 .. $#h + 1) {
        if ($i <= $#h && $h[$i] != $h[$i - 1]) { $run++; next; }
        $inStrands += $run if $run >= 9;
        $run = 1;
    }
    my $score = @h ? $inStrands / @h : 0;
    my $ratio = $score / $background;
    printf "%s\t ExpDataBBTM_score: %.6f\t ExpDataBBTM_ratio: %.6f\t ExpDataE-value: %.6f\n",
        $names[$n], $score, $ratio, exp(-$ratio * @h / 50);
}
