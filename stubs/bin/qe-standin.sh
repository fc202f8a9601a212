#!/bin/sh
# Stand-in for the Quantum ESPRESSO programs pw.x, bands.x, dos.x, ph.x, dynmat.x, neb.x, epsilon.x and cp.x (linked
# here under those names): it computes no electronic structure. Run as "<program> -i INPUT" in the job folder, it
# reads the input (namelists; ATOMIC_POSITIONS and CELL_PARAMETERS in angstrom or bohr), writes the files QE writes
# there (<outdir>/<prefix>.save, band plot, DOS, dynmat.mold, <prefix>.path, epsilon files, cp.x trajectories) and
# prints the lines of QE's output that are read afterwards. Its numbers come from a toy model of the input: a
# Lennard-Jones pair potential (epsilon 1 eV, sigma 2 angstrom, no periodic images) moves the atoms (relax, vc-relax and
# cp.x damp: steepest descent; md and cp.x verlet: velocity Verlet), ph.x gives each atom its Einstein frequency in it,
# the Fermi energy is that of free electrons (one per atom) in the cell, bands are free-electron bands, and epsilon is
# a Lorentz oscillator at the Fermi energy. An error goes to CRASH and ends with exit code 1, an unconverged relaxation
# with 3, as in QE.
while [ $# -gt 0 ]; do
	case "$1" in -i|-in|-inp|-input) input=$2; shift ;; esac
	shift
done
[ -f "$input" ] || { echo "input file $input not found"; exit 1; }
exec awk -v prog="$(basename "$0")" -f /dev/stdin "$input" <<'EOF'
function die(msg) {
	printf " %%%%%%%%%%%%%%%%\n     Error in routine %s (1):\n     %s\n %%%%%%%%%%%%%%%%\n\n     stopping ...\n", prog, msg
	printf " %%%%%%%%%%%%%%%%\n     task #         0\n     from %s : error #         1\n     %s\n %%%%%%%%%%%%%%%%\n", prog, msg > "CRASH"
	failed = 1; exit 1
}
function trim(s) { gsub(/^[ \t'"]+|[ \t'",]+$/, "", s); return s }
function unit(line) { return line ~ /bohr/ ? BOHR : line ~ /alat/ && ("celldm(1)" in v) ? v["celldm(1)"] * BOHR : line ~ /angstrom/ ? 1 : die("units not read by this stand-in: " line) }
function par(key, def) { return (key in v) ? v[key] : def }
function npar(key, def) { return par(key, def) + 0 }
# Lennard-Jones energy (eV) of the atoms X, Y, Z (angstrom); forces FX, FY, FZ (eV/angstrom), largest in fmax
function lj(   i, j, dx, dy, dz, r2, s6, f, e) {
	for (i = 1; i <= nat; i++) FX[i] = FY[i] = FZ[i] = 0
	for (i = 1; i < nat; i++) for (j = i + 1; j <= nat; j++) {
		dx = X[i] - X[j]; dy = Y[i] - Y[j]; dz = Z[i] - Z[j]
		r2 = dx * dx + dy * dy + dz * dz; s6 = (4 / r2) ^ 3
		e += 4 * (s6 * s6 - s6); f = 24 * (2 * s6 * s6 - s6) / r2
		FX[i] += f * dx; FY[i] += f * dy; FZ[i] += f * dz; FX[j] -= f * dx; FY[j] -= f * dy; FZ[j] -= f * dz
	}
	fmax = 0
	for (i = 1; i <= nat; i++) if ((f = sqrt(FX[i] ^ 2 + FY[i] ^ 2 + FZ[i] ^ 2)) > fmax) fmax = f
	return e
}
# one move: steepest descent, or a velocity Verlet step of dt fs
function move(md, dt,   i, a) {
	for (i = 1; i <= nat; i++) {
		if (!md) { X[i] += 0.05 * FX[i]; Y[i] += 0.05 * FY[i]; Z[i] += 0.05 * FZ[i]; continue }
		a = 0.0096485 / M[i]
		VX[i] += 0.5 * dt * a * FX[i]; VY[i] += 0.5 * dt * a * FY[i]; VZ[i] += 0.5 * dt * a * FZ[i]
		X[i] += dt * VX[i]; Y[i] += dt * VY[i]; Z[i] += dt * VZ[i]
	}
	if (!md) return
	lj()
	for (i = 1; i <= nat; i++) { a = 0.0096485 / M[i]; VX[i] += 0.5 * dt * a * FX[i]; VY[i] += 0.5 * dt * a * FY[i]; VZ[i] += 0.5 * dt * a * FZ[i] }
}
function positions(scale,   i) {
	printf "ATOMIC_POSITIONS (%s)\n", (scale == 1 ? "angstrom" : "bohr")
	for (i = 1; i <= nat; i++) printf "%-4s %16.10f %16.10f %16.10f\n", S[i], X[i] / scale, Y[i] / scale, Z[i] / scale
}
function cellvolume() {
	if (!ncell) die("the stand-in needs ibrav = 0 with CELL_PARAMETERS")
	return sqrt((C[1,1] * (C[2,2] * C[3,3] - C[2,3] * C[3,2]) - C[1,2] * (C[2,1] * C[3,3] - C[2,3] * C[3,1]) + C[1,3] * (C[2,1] * C[3,2] - C[2,2] * C[3,1])) ^ 2)
}
# the .save folder pw.x wrote: alat (bohr), Fermi energy (hartree), atoms (angstrom) and k-path
function readsave(withk,   file, line, f) {
	file = save "/data-file-schema.xml"
	if ((getline line < file) <= 0) die("file " file " not found")
	nat = 0
	while ((getline line < file) > 0) {
		if (line ~ /<alat>/) { gsub(/<[^>]*>/, "", line); alat = line + 0 }
		if (line ~ /<fermi_energy>/) { gsub(/<[^>]*>/, "", line); ef = line * HARTREE }
		if (line ~ /<atom /) { split(line, f, /"/); gsub(/<[^>]*>/, "", line); nat++; S[nat] = f[2]; M[nat] = f[4]; split(line, f, " "); X[nat] = f[1]; Y[nat] = f[2]; Z[nat] = f[3] }
	}
	close(file)
	if (withk) while ((getline line < (save "/kpoints")) > 0) { nk++; split(line, f, " "); K[nk,1] = f[1]; K[nk,2] = f[2]; K[nk,3] = f[3]; NK[nk] = f[4] }
}
function writesave(   file, i) {
	system("mkdir -p '" save "'")
	file = save "/data-file-schema.xml"
	print "<?xml version=\"1.0\"?>\n<!-- written by the QE stand-in: alat (bohr), Fermi energy (hartree), atoms (angstrom) -->\n<espresso>" > file
	printf "  <alat>%.8f</alat>\n  <fermi_energy>%.8f</fermi_energy>\n", sqrt(C[1,1] ^ 2 + C[1,2] ^ 2 + C[1,3] ^ 2) / BOHR, ef / HARTREE > file
	for (i = 1; i <= nat; i++) printf "  <atom name=\"%s\" mass=\"%s\">%.10f %.10f %.10f</atom>\n", S[i], M[i], X[i], Y[i], Z[i] > file
	print "</espresso>" > file
	close(file)
}
function fermi() { return 3.80998 * (3 * 3.14159265 ^ 2 * nat / cellvolume()) ^ (2 / 3) }
BEGIN { BOHR = 0.52917721; RY = 13.605693; HARTREE = 27.211386; exitcode = 0 }
{ sub(/!.*/, "") }
/^[ \t]*(ATOMIC_POSITIONS|CELL_PARAMETERS|ATOMIC_SPECIES|K_POINTS)/ { card = $1; scale = unit($0 " angstrom"); if (card == "ATOMIC_POSITIONS") { images++; nat = 0; pscale = unit($0) }; next }
/^[ \t]*[&\/]|^[ \t]*(END|BEGIN|FIRST_IMAGE|LAST_IMAGE)/ { card = "" }
card == "" && /=/ { sub(/^[ \t]*&[A-Za-z_]+/, ""); sub(/\/[ \t]*$/, ""); n = split($0, f, ","); for (i = 1; i <= n; i++) if (split(f[i], kv, "=") == 2) v[tolower(trim(kv[1]))] = trim(kv[2]); next }
card == "ATOMIC_SPECIES" && NF >= 2 { MASS[$1] = $2 }
card == "ATOMIC_POSITIONS" && NF >= 4 { nat++; S[nat] = $1; X[nat] = $2 * pscale; Y[nat] = $3 * pscale; Z[nat] = $4 * pscale
	IX[images,nat] = X[nat]; IY[images,nat] = Y[nat]; IZ[images,nat] = Z[nat] }
card == "CELL_PARAMETERS" && NF >= 3 { ncell++; C[ncell,1] = $1 * scale; C[ncell,2] = $2 * scale; C[ncell,3] = $3 * scale }
card == "K_POINTS" && NF >= 4 { nk++; K[nk,1] = $1; K[nk,2] = $2; K[nk,3] = $3; NK[nk] = $4 }
END {
	if (failed) exit 1
	prefix = par("prefix", "pwscf"); save = par("outdir", ".") "/" prefix ".save"
	for (i = 1; i <= nat; i++) M[i] = (S[i] in MASS) ? MASS[S[i]] : 1
	calc = par("calculation", "scf")
	printf "\n     Program %s (Quantum ESPRESSO stand-in) starts\n\n", prog
	if (prog == "pw.x" && calc == "scf") {
		ef = fermi(); writesave()
		printf "!    total energy              = %17.8f Ry\n\n     the Fermi energy is %10.4f ev\n", lj() / RY, ef
	} else if (prog == "pw.x" && (calc == "nscf" || calc == "bands")) {
		readsave()
		if (calc == "bands") { for (i = 1; i <= nk; i++) print K[i,1], K[i,2], K[i,3], NK[i] > (save "/kpoints"); print "     End of band structure calculation" }
		else printf "     the Fermi energy is %10.4f ev\n", ef
	} else if (prog == "pw.x" || prog == "cp.x") {
		md = calc == "md" || par("ion_dynamics", "") == "verlet"
		relax = calc ~ /relax/ || par("ion_dynamics", "") == "damp"
		nstep = npar("nstep", 50); dt = npar("dt", 20) * 0.048378 * (prog == "cp.x" ? 0.5 : 1)
		if (prog == "cp.x") {
			ndw = par("ndw", 50); alat = npar("celldm(1)", sqrt(C[1,1] ^ 2 + C[1,2] ^ 2 + C[1,3] ^ 2) / BOHR)
			printf "     ibrav = %4d       alat  = %14.8f\n", npar("ibrav", 0), alat
			print "#   nfi  time(ps)  ekinc  T_cell(K)  Tion(K)  etot" > (prefix ".evp")
			if (!ncell) { ncell = 3; C[1,1] = C[2,2] = C[3,3] = alat * BOHR }
		}
		for (s = 1; s <= nstep; s++) {
			e = lj()
			if (relax && fmax < 0.0257) { converged = 1; break }
			if (relax || md) move(md, dt)
			if (prog == "cp.x") {
				ek = 0; for (i = 1; i <= nat; i++) ek += 0.5 * M[i] * (VX[i] ^ 2 + VY[i] ^ 2 + VZ[i] ^ 2) / 0.0096485
				printf "%7d %12.6f\n", s, s * dt / 1000 > (prefix ".pos"); printf "%7d %12.6f\n", s, s * dt / 1000 > (prefix ".vel"); printf "%7d %12.6f\n", s, s * dt / 1000 > (prefix ".cel")
				for (i = 1; i <= nat; i++) { printf "%16.10f %16.10f %16.10f\n", X[i] / BOHR, Y[i] / BOHR, Z[i] / BOHR > (prefix ".pos"); printf "%16.10f %16.10f %16.10f\n", VX[i], VY[i], VZ[i] > (prefix ".vel") }
				for (i = 1; i <= 3; i++) printf "%16.10f %16.10f %16.10f\n", C[i,1] / BOHR, C[i,2] / BOHR, C[i,3] / BOHR > (prefix ".cel")
				printf "%7d %12.6f %12.6f %8.2f %10.2f %16.8f\n", s, s * dt / 1000, 0, 0, (nat > 1 ? 2 * ek / (3 * (nat - 1) * 8.617333e-5) : 0), (e + ek) / HARTREE > (prefix ".evp")
				continue
			}
			if (md) printf "     Entering Dynamics:    iteration = %5d\n     time      = %12.4f pico-seconds\n", s, s * dt / 1000
			printf "!    total energy              = %17.8f Ry\n     Total force = %12.6f\n", lj() / RY, fmax * BOHR / RY
			if (calc == "vc-relax") { print "CELL_PARAMETERS (angstrom)"; for (i = 1; i <= 3; i++) printf "%16.10f %16.10f %16.10f\n", C[i,1], C[i,2], C[i,3] }
			positions(pscale)
		}
		if (prog == "cp.x") {
			system("mkdir -p '" par("outdir", ".") "/" prefix "_" ndw ".save'")
			print "positions (bohr) of step " s - 1 > (par("outdir", ".") "/" prefix "_" ndw ".save/restart.txt")
			if (converged) print "     convergence achieved for system relaxation"
		} else if (relax && converged) {
			printf "     bfgs converged in %3d scf cycles and %3d bfgs steps\n     End of BFGS Geometry Optimization\n\nBegin final coordinates\n", s, s - 1
			positions(pscale); print "End final coordinates"
		} else if (relax) {
			print "     The maximum number of steps has been reached."; exitcode = 3
		}
	} else if (prog == "bands.x") {
		readsave(1); file = par("filband", "bands.out") ".gnu"; x = 0
		for (i = 1; i <= nk; i++) {
			if (i > 1) x += sqrt((K[i,1] - K[i-1,1]) ^ 2 + (K[i,2] - K[i-1,2]) ^ 2 + (K[i,3] - K[i-1,3]) ^ 2)
			printf "     high-symmetry point: %7.4f %7.4f %7.4f   x coordinate %9.4f\n", K[i,1], K[i,2], K[i,3], x
		}
		x = 0; g = 3.80998 * (2 * 3.14159265 / (alat * BOHR)) ^ 2
		for (i = 1; i <= nk; i++) for (j = 0; j < (i < nk ? NK[i] : 1); j++) {
			t = (i < nk ? j / NK[i] : 0); k1 = K[i,1] + t * (K[i+1,1] - K[i,1]); k2 = K[i,2] + t * (K[i+1,2] - K[i,2]); k3 = K[i,3] + t * (K[i+1,3] - K[i,3])
			if (i + j > 1) x += sqrt((k1 - p1) ^ 2 + (k2 - p2) ^ 2 + (k3 - p3) ^ 2)
			printf "%10.4f %10.4f\n", x, g * (k1 * k1 + k2 * k2 + k3 * k3) > file; p1 = k1; p2 = k2; p3 = k3
		}
	} else if (prog == "dos.x") {
		readsave(); file = par("fildos", prefix ".dos"); de = npar("deltae", 0.1); emax = npar("emax", 2 * ef)
		printf "#  E (eV)   dos(E)     Int dos(E) EFermi = %10.3f eV\n", ef > file
		for (e = npar("emin", 0); e <= emax; e += de) printf "%8.3f %12.4e %12.4e\n", e, (e > 0 ? 1.5 * nat * sqrt(e) / ef ^ 1.5 : 0), (e > 0 ? nat * (e / ef) ^ 1.5 : 0) > file
	} else if (prog == "ph.x") {
		readsave(); file = par("fildyn", "matdyn")
		print "Dynamical matrix file (QE stand-in): symbol, mass, position (angstrom), Einstein frequency (cm-1) per atom" > file
		for (i = 1; i <= nat; i++) {
			k = 0; for (j = 1; j <= nat; j++) if (j != i) { r2 = (X[i] - X[j]) ^ 2 + (Y[i] - Y[j]) ^ 2 + (Z[i] - Z[j]) ^ 2; k += 4 * (156 * 4096 / r2 ^ 7 - 42 * 64 / r2 ^ 4) }
			printf "%s %s %.10f %.10f %.10f %.4f\n", S[i], M[i], X[i], Y[i], Z[i], (k < 0 ? -1 : 1) * 521.47 * sqrt((k < 0 ? -k : k) / M[i]) > file
		}
		print "     Dynamical matrix written to " file
	} else if (prog == "dynmat.x") {
		file = par("fildyn", "matdyn"); getline line < file; nat = 0
		while ((getline line < file) > 0) { nat++; split(line, f, " "); S[nat] = f[1]; X[nat] = f[3]; Y[nat] = f[4]; Z[nat] = f[5]; W[nat] = f[6] }
		print " [Molden Format]\n [FREQ]" > "dynmat.mold"
		for (m = 1; m <= 3 * nat; m++) printf "%12.4f\n", W[int((m + 2) / 3)] > "dynmat.mold"
		print " [FR-COORD]" > "dynmat.mold"
		for (i = 1; i <= nat; i++) printf " %s %12.6f %12.6f %12.6f\n", S[i], X[i] / BOHR, Y[i] / BOHR, Z[i] / BOHR > "dynmat.mold"
		print " [FR-NORM-COORD]" > "dynmat.mold"
		for (m = 1; m <= 3 * nat; m++) { printf " vibration %d\n", m > "dynmat.mold"; for (i = 1; i <= nat; i++) printf " %8.4f %8.4f %8.4f\n", i == int((m + 2) / 3) && m % 3 == 1, i == int((m + 2) / 3) && m % 3 == 2, i == int((m + 2) / 3) && m % 3 == 0 > "dynmat.mold" }
		print "# mode   [cm-1]    [THz]      IR"
		for (m = 1; m <= 3 * nat; m++) printf "%6d %10.2f %10.4f %10.4f\n", m, W[int((m + 2) / 3)], W[int((m + 2) / 3)] * 0.0299792458, 0
	} else if (prog == "neb.x") {
		if (images < 2) die("the first and the last image are needed")
		n = npar("num_of_images", 5); file = prefix ".path"
		print "RESTART INFORMATION\n       0\n       0\n       0\nNUMBER OF IMAGES\n" sprintf("%8d", n) "\nENERGIES, POSITIONS AND GRADIENTS" > file
		for (m = 1; m <= n; m++) {
			t = (m - 1) / (n - 1)
			for (i = 1; i <= nat; i++) { X[i] = IX[1,i] + t * (IX[images,i] - IX[1,i]); Y[i] = IY[1,i] + t * (IY[images,i] - IY[1,i]); Z[i] = IZ[1,i] + t * (IZ[images,i] - IZ[1,i]) }
			e = lj(); E[m] = e; printf "Image: %5d\n %18.10f\n", m, e / HARTREE > file
			for (i = 1; i <= nat; i++) printf " %16.10f %16.10f %16.10f %14.8f %14.8f %14.8f\n", X[i] / BOHR, Y[i] / BOHR, Z[i] / BOHR, -FX[i] * BOHR / HARTREE, -FY[i] * BOHR / HARTREE, -FZ[i] * BOHR / HARTREE > file
		}
		top = E[1]; for (m = 2; m <= n; m++) if (E[m] > top) top = E[m]
		printf "     activation energy (->) = %10.6f eV\n", top - E[1]
	} else if (prog == "epsilon.x") {
		readsave(); g = npar("intersmear", 0.136); w0 = ef; n = npar("nw", 60); wmax = npar("wmax", 30); wmin = npar("wmin", 0)
		print "# energy grid [eV]     epsr_x  epsr_y  epsr_z" > ("epsr_" prefix ".dat"); print "# energy grid [eV]     epsi_x  epsi_y  epsi_z" > ("epsi_" prefix ".dat")
		for (i = 0; i < n; i++) {
			w = wmin + i * (wmax - wmin) / n; d = (w0 * w0 - w * w) ^ 2 + g * g * w * w; er = 1 + w0 * w0 * (w0 * w0 - w * w) / d; ei = w0 * w0 * g * w / d
			printf "%10.4f %12.6f %12.6f %12.6f\n", w, er, er, er > ("epsr_" prefix ".dat"); printf "%10.4f %12.6f %12.6f %12.6f\n", w, ei, ei, ei > ("epsi_" prefix ".dat")
		}
	} else die("calculation " calc " not done by this stand-in")
	print "\n     JOB DONE."
	exit exitcode
}
EOF
